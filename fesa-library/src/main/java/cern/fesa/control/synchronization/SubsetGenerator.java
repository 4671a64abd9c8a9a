package cern.fesa.control.synchronization;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.FesaEntityFactory;
import cern.fesa.model.exception.FesaException;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Writes the subset documents of a class design, deploy unit or instance, one per subset of the class.
 * A subset is a class of its own, named after the subset, made of the subset's properties and of the
 * fields and server actions these use; deploy-unit and instance subsets use it in place of the class.
 */
class SubsetGenerator {

  private static final Logger LOGGER = LoggerFactory.getLogger(SubsetGenerator.class);

  private static final String ROOT = "/equipment-model";
  private static final String PROPERTIES = ROOT + "/interface/device-interface/*/* | "
      + ROOT + "/interface/global-interface/*/*";
  /** Containers removed when a subset leaves them empty, inner ones first */
  private static final String[] CONTAINERS = {ROOT + "/interface/*/*", ROOT + "/interface/*", ROOT + "/interface",
      ROOT + "/data/*/*", ROOT + "/data/*", ROOT + "/data", ROOT + "/actions"};

  private final FesaDocument doc;
  private final DesignClass design;

  /**
   * @param doc a class design, deploy unit or instance
   * @param classDesign the design of its class
   */
  SubsetGenerator(FesaDocument doc, FesaDocument classDesign) throws FesaException {
    this.doc = doc;
    this.design = classDesign.read();
  }

  /**
   * @return the subset folder, null when the class defines no subset
   */
  File generate() throws FesaException {
    List<Node> subsets = design.getNodes(ROOT + "/interface/subset-interfaces/subset");
    if (subsets.isEmpty()) {
      return null;
    }
    String className = design.getName();
    File folder = doc.isInstantiationClass() ? new File(doc.getParentFile(), "subset")
        : new File(doc.getProjectPath(), "subset");
    folder.mkdirs();
    for (Node node : subsets) {
      Element subset = (Element) node;
      String name = subset.getAttribute("name");
      if (doc.isDesignClass()) {
        Synchronizer.write(new File(folder, name + ".subset"), subsetDesign(subset));
      } else if (doc.isDeployUnit()) {
        FesaEntity deployUnit = doc.read();
        for (Node deployed : deployUnit.getNodes("/deploy-unit/classes/class[@name='" + className + "']")) {
          ((Element) deployed).setAttribute("name", name);
        }
        Synchronizer.write(new File(folder, name + ".deploysubset"), deployUnit.getXmlDocument());
      } else {
        FesaEntity instance = doc.read();
        Document xml = instance.getXmlDocument();
        for (Node classElement : instance.getNodes("/instantiation-unit/classes/" + className)) {
          xml.renameNode(classElement, null, name);
        }
        Synchronizer.write(new File(folder, name + ".instancesubset"), xml);
      }
      LOGGER.debug("Subset {} of {} written to {}", name, doc.getName(), folder);
    }
    return folder;
  }

  /**
   * @return a copy of the class design reduced to the subset's properties, the fields their items
   *         refer to and the server actions they use, named after the subset
   */
  private Document subsetDesign(Element subset) throws FesaException {
    Set<String> properties = new HashSet<String>();
    NodeList refs = subset.getElementsByTagName("property-ref");
    for (int i = 0; i < refs.getLength(); i++) {
      properties.add(((Element) refs.item(i)).getAttribute("property-name-ref"));
    }
    Document xml = (Document) design.getXmlDocument().cloneNode(true);
    FesaEntity copy = FesaEntityFactory.newFesaEntity(xml);
    copy.getNodes(ROOT + "/information/class-name").get(0).setTextContent(subset.getAttribute("name"));
    for (Node property : copy.getNodes(PROPERTIES)) {
      if (!properties.contains(((Element) property).getAttribute("name"))) {
        remove(property);
      }
    }
    remove(copy, ROOT + "/interface/subset-interfaces | " + ROOT + "/scheduling-units");
    Set<String> fields = values(copy, ROOT + "/interface//data-field-ref/@field-name-ref | "
        + ROOT + "/interface//state-field-ref/@field-name-ref");
    Set<String> actions = values(copy, ROOT + "/interface//server-action-ref/@server-action-name-ref");
    for (Node field : copy.getNodes(ROOT + "/data/*/*/*")) {
      if (!fields.contains(((Element) field).getAttribute("name"))) {
        remove(field);
      }
    }
    for (Node action : copy.getNodes(ROOT + "/actions/*")) {
      if (!actions.contains(((Element) action).getAttribute("name"))) {
        remove(action);
      }
    }
    for (String container : CONTAINERS) {
      for (Node node : copy.getNodes(container)) {
        if (((Element) node).getElementsByTagName("*").getLength() == 0) {
          remove(node);
        }
      }
    }
    return xml;
  }

  private static Set<String> values(FesaEntity entity, String xpath) throws FesaException {
    Set<String> values = new HashSet<String>();
    for (Node node : entity.getNodes(xpath)) {
      values.add(node.getNodeValue());
    }
    return values;
  }

  private static void remove(FesaEntity entity, String xpath) throws FesaException {
    for (Node node : entity.getNodes(xpath)) {
      remove(node);
    }
  }

  /** Removes an element with the blank text before it */
  private static void remove(Node node) {
    Node previous = node.getPreviousSibling();
    if (previous != null && previous.getNodeType() == Node.TEXT_NODE && previous.getNodeValue().isBlank()) {
      previous.getParentNode().removeChild(previous);
    }
    node.getParentNode().removeChild(node);
  }
}
