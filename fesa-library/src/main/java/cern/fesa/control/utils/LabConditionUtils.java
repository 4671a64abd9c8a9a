package cern.fesa.control.utils;

import cern.configdb.fesa.FesaDataManagementService;
import cern.configdb.fesa.client.FesaDataManagementClient;
import cern.configdb.fesa.client.FesaDataManagementClient.DbEnvironment;
import cern.fesa.control.release.ReleaseManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.utils.file.FileUtils;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The lab's conditions of a FESA class: the states its devices report, one condition per state-item
 * and per boolean value-item of the class's acquisition properties (acquisition-property,
 * GSI-Acquisition-Property, GSI-Status-Property). They are kept in the class project as
 * {@code src/<Class>/<Class>Conditions.xml}:
 * <pre>
 * &lt;conditions class="Demo" version="1.0.0"&gt;
 *   &lt;condition id="1" name="Status_powerOn" property="Status" item="powerOn"/&gt;
 * &lt;/conditions&gt;
 * </pre>
 * stored in the configuration database of the current release environment, and compiled into the
 * C++ header {@code src/<Class>/<Class>Conditions.h}. Every method takes the class's design document.
 */
public final class LabConditionUtils {

  private static final Logger LOGGER = LoggerFactory.getLogger(LabConditionUtils.class);

  private static final String ITEMS = "/equipment-model/interface/*/acquisition/*[self::acquisition-property"
      + " or self::GSI-Acquisition-Property or self::GSI-Status-Property]"
      + "/*[self::state-item or self::value-item[scalar/@type='bool']]";
  private static final String CONDITIONS = "conditions";
  private static final String CONDITION = "condition";

  private LabConditionUtils() {
  }

  /**
   * Writes the condition file of the class, replacing the one there was.
   * @param designDocument the class design
   * @return true when nothing was written because the class has no state or boolean item, false
   *         when the condition file was written
   */
  public static boolean generateConditionXML(FesaDocument designDocument) throws FesaException {
    DesignClass design = designDocument.read();
    List<Node> items = design.getNodes(ITEMS);
    if (items.isEmpty()) {
      LOGGER.info("{} has no state or boolean items: no conditions.", design.getName());
      return true;
    }
    File file = getConditionFile(designDocument, design, ".xml");
    Document conditions;
    try {
      conditions = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    } catch (ParserConfigurationException e) {
      throw new FesaException("Could not create " + file, e);
    }
    Element root = conditions.createElement(CONDITIONS);
    root.setAttribute("class", design.getName());
    root.setAttribute("version", design.getVersion().toString());
    conditions.appendChild(root);
    int id = 0;
    for (Node item : items) {
      String property = ((Element) item.getParentNode()).getAttribute("name");
      String itemName = ((Element) item).getAttribute("name");
      Element condition = conditions.createElement(CONDITION);
      condition.setAttribute("id", Integer.toString(++id));
      condition.setAttribute("name", property + "_" + itemName);
      condition.setAttribute("property", property);
      condition.setAttribute("item", itemName);
      root.appendChild(condition);
    }
    file.getParentFile().mkdirs();
    try {
      FileUtils.writeFile(file, XmlUtils.nodeToString(conditions));
    } catch (IOException | TransformerException e) {
      throw new FesaException("Could not write " + file, e);
    }
    LOGGER.info("{} written with {} conditions.", file, id);
    return false;
  }

  /**
   * @param designDocument the class design
   * @return true when the class's condition file is well-formed, belongs to this class and version,
   *         names only its state and boolean items, and the class is in the configuration database of
   *         the current environment (the conditions refer to it there)
   */
  public static boolean checkConditionXML(FesaDocument designDocument) throws FesaException {
    DesignClass design = designDocument.read();
    File file = getConditionFile(designDocument, design, ".xml");
    if (!file.exists()) {
      LOGGER.error("There is no condition file {}.", file);
      return false;
    }
    Document conditions;
    try {
      conditions = XmlUtils.buildDocument(file);
    } catch (Exception e) {
      LOGGER.error("{} is not well-formed: {}", file, e.getMessage());
      return false;
    }
    Element root = conditions.getDocumentElement();
    String version = design.getVersion().toString();
    if (!CONDITIONS.equals(root.getNodeName()) || !design.getName().equals(root.getAttribute("class"))
        || !version.equals(root.getAttribute("version"))) {
      LOGGER.error("{} holds no conditions of {} {}.", file, design.getName(), version);
      return false;
    }
    Set<String> items = new HashSet<String>();
    for (Node item : design.getNodes(ITEMS)) {
      String property = ((Element) item.getParentNode()).getAttribute("name");
      items.add(property + "/" + ((Element) item).getAttribute("name"));
    }
    NodeList conditionElements = root.getElementsByTagName(CONDITION);
    for (int i = 0; i < conditionElements.getLength(); i++) {
      Element condition = (Element) conditionElements.item(i);
      if (!items.contains(condition.getAttribute("property") + "/" + condition.getAttribute("item"))) {
        LOGGER.error("Condition {} of {} names no state or boolean item of {}.", condition.getAttribute("name"), file,
            design.getName());
        return false;
      }
    }
    if (getService().extractClassDesign(design.getName(), version) == null) {
      LOGGER.error("{} {} is not in the database; export the class first.", design.getName(), version);
      return false;
    }
    return true;
  }

  /**
   * Stores the class's condition file in the configuration database unless conditions of the class
   * are stored already.
   * @return false when they are stored already (nothing changed)
   */
  public static boolean insertConditionXMLintoDatabase(FesaDocument designDocument) throws FesaException {
    DesignClass design = designDocument.read();
    return getService().insertConditions(design.getName(), readConditionFile(designDocument, design));
  }

  /**
   * Stores the class's condition file in the configuration database in place of the stored one.
   */
  public static void updateConditionXMLinDatabase(FesaDocument designDocument) throws FesaException {
    DesignClass design = designDocument.read();
    getService().updateConditions(design.getName(), readConditionFile(designDocument, design));
  }

  /**
   * Writes the C++ header of the class's condition file: an enum Condition in the namespace of the
   * class, one constant per condition with its id.
   * @return the header
   */
  public static File generateConditionHeader(FesaDocument designDocument) throws FesaException {
    DesignClass design = designDocument.read();
    String className = design.getName();
    File conditionFile = getConditionFile(designDocument, design, ".xml");
    NodeList conditions;
    try {
      conditions = XmlUtils.buildDocument(conditionFile).getElementsByTagName(CONDITION);
    } catch (Exception e) {
      throw new FesaException("Could not read " + conditionFile, e);
    }
    String guard = className.toUpperCase() + "_CONDITIONS_H_";
    StringBuilder header = new StringBuilder();
    header.append("// The conditions of the FESA class ").append(className).append(", generated from ")
        .append(conditionFile.getName()).append(": do not edit.\n");
    header.append("#ifndef ").append(guard).append("\n#define ").append(guard).append("\n\n");
    header.append("namespace ").append(className).append("\n{\n\nenum Condition\n{\n");
    for (int i = 0; i < conditions.getLength(); i++) {
      Element condition = (Element) conditions.item(i);
      header.append("  ").append(condition.getAttribute("name")).append(" = ").append(condition.getAttribute("id"))
          .append(i + 1 < conditions.getLength() ? ",\n" : "\n");
    }
    header.append("};\n\n} // namespace ").append(className).append("\n\n#endif // ").append(guard).append("\n");
    File headerFile = getConditionFile(designDocument, design, ".h");
    try {
      FileUtils.writeFile(headerFile, header.toString());
    } catch (IOException e) {
      throw new FesaException("Could not write " + headerFile, e);
    }
    LOGGER.info("{} written.", headerFile);
    return headerFile;
  }

  /** @return {@code <project>/src/<Class>/<Class>Conditions<extension>} */
  private static File getConditionFile(FesaDocument designDocument, DesignClass design, String extension)
      throws FesaException {
    String className = design.getName();
    return new File(designDocument.getProjectPath() + File.separator + "src" + File.separator + className,
        className + "Conditions" + extension);
  }

  private static String readConditionFile(FesaDocument designDocument, DesignClass design) throws FesaException {
    File file = getConditionFile(designDocument, design, ".xml");
    try {
      return FileUtils.readFile(file);
    } catch (IOException e) {
      throw new FesaException("Could not read " + file, e);
    }
  }

  /** @return the configuration database of the current release environment */
  private static FesaDataManagementService getService() {
    String database = ServiceLocator.getService(ReleaseManager.class).getCurrentReleaseEnvironment()
        .getDatabaseEnvironment();
    DbEnvironment environment =
        "SEMI_PRO_GSI".equals(database) ? DbEnvironment.PRO_GSI : DbEnvironment.valueOf(database);
    return FesaDataManagementClient.getInstance(environment).getDataManagementService();
  }
}
