// Stand-in for the lab's configuration-DB client (cern.configdb.fesa), which cannot be had here.
package cern.configdb.fesa.client;

import cern.configdb.fesa.FesaDataManagementService;
import cern.configdb.fesa.domain.InstantiationUnitDefinition;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * A configuration database kept as files in the folder of its client (the layout is described at
 * {@link FesaDataManagementClient}).
 */
class StoreDataManagementService implements FesaDataManagementService {

  private static final String DESIGNS = "equipment-model";
  private static final String DEPLOY_UNITS = "deploy-unit";
  private static final String INSTANCES = "instance-unit";
  private static final String CONDITIONS = "conditions";
  private static final String LAST_DEVICE_ID = "last-device-id";
  private static final String DEVICES =
      "/instantiation-unit/classes/*/device-instance | /instantiation-unit/classes/*/global-instance";
  private static final String ID = "ID";

  /** Guards the device IDs of all databases */
  private static final Object ID_LOCK = new Object();

  private final FesaDataManagementClient client;

  StoreDataManagementService(FesaDataManagementClient client) {
    this.client = client;
  }

  @Override
  public void insertClassDesign(String xml, String userName, String cpu) {
    Document design = parse(xml);
    write(file(DESIGNS, information(design, "class-name"), information(design, "version") + ".xml"), xml);
  }

  @Override
  public void insertDeployment(String xml, String userName, String cpu) {
    Document deployUnit = parse(xml);
    String name = information(deployUnit, "deploy-unit-name");
    write(file(DEPLOY_UNITS, name, information(deployUnit, "version") + ".xml"), xml);
  }

  @Override
  public void insertInstantiationUnit(String xml, String userName, String mode) {
    Document unit = parse(xml);
    File unitFile = file(INSTANCES, information(unit, "server-name") + ".xml");
    synchronized (ID_LOCK) {
      Map<String, String> storedIds = new HashMap<String, String>();
      if (unitFile.exists()) {
        for (Element device : devices(parse(read(unitFile)))) {
          storedIds.put(device.getAttribute("name"), device.getAttribute(ID));
        }
      }
      File lastIdFile = file(LAST_DEVICE_ID);
      long lastId = lastIdFile.exists() ? Long.parseLong(read(lastIdFile).trim()) : 0;
      List<Element> devices = devices(unit);
      for (Element device : devices) {
        if (device.hasAttribute(ID)) {
          lastId = Math.max(lastId, Long.parseLong(device.getAttribute(ID)));
        }
      }
      for (Element device : devices) {
        if (!device.hasAttribute(ID)) {
          String id = storedIds.get(device.getAttribute("name"));
          device.setAttribute(ID, id != null && !id.isEmpty() ? id : Long.toString(++lastId));
        }
      }
      write(unitFile, serialize(unit));
      write(lastIdFile, Long.toString(lastId));
    }
  }

  @Override
  public String extractClassDesign(String className, String version) {
    File design = file(DESIGNS, className, version + ".xml");
    return design.exists() ? read(design) : null;
  }

  @Override
  public String extractInstantiationUnit(String deploymentUnitName, String serverName) {
    File unitFile = file(INSTANCES, serverName + ".xml");
    if (!unitFile.exists()) {
      return null;
    }
    String xml = read(unitFile);
    return deploymentUnitName.equals(information(parse(xml), "deploy-unit-name")) ? xml : null;
  }

  @Override
  public String extractInstantiationUnit(InstantiationUnitDefinition definition) {
    String xml = extractInstantiationUnit(definition.getDeploymentUnitName(), definition.getServerName());
    if (xml == null
        || !definition.getDeploymentUnitVersion().equals(information(parse(xml), "deploy-unit-version"))) {
      return null;
    }
    return xml;
  }

  @Override
  public List<InstantiationUnitDefinition> getInstantiationUnitDefinitions(String deploymentUnitName) {
    List<InstantiationUnitDefinition> definitions = new ArrayList<InstantiationUnitDefinition>();
    File[] units = file(INSTANCES).listFiles();
    if (units != null) {
      for (File unitFile : units) {
        Document unit = parse(read(unitFile));
        if (deploymentUnitName.equals(information(unit, "deploy-unit-name"))) {
          definitions.add(new InstantiationUnitDefinition(deploymentUnitName, information(unit, "fec-name"),
              information(unit, "server-name"), information(unit, "deploy-unit-version")));
        }
      }
    }
    return definitions;
  }

  @Override
  public void removeInstantiationUnit(String serverName) {
    try {
      Files.deleteIfExists(file(INSTANCES, serverName + ".xml").toPath());
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public boolean insertConditions(String className, String xml) {
    File conditions = file(CONDITIONS, className + ".xml");
    if (conditions.exists()) {
      return false;
    }
    write(conditions, xml);
    return true;
  }

  @Override
  public void updateConditions(String className, String xml) {
    write(file(CONDITIONS, className + ".xml"), xml);
  }

  private File file(String... path) {
    File file = client.getStoreFolder();
    for (String name : path) {
      file = new File(file, name);
    }
    return file;
  }

  private static String read(File file) {
    try {
      return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private static void write(File file, String content) {
    try {
      Files.createDirectories(file.getParentFile().toPath());
      Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private static Document parse(String xml) {
    try {
      return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    } catch (Exception e) {
      throw new IllegalArgumentException("Not a well-formed document: " + e.getMessage(), e);
    }
  }

  private static String serialize(Document document) {
    try {
      StringWriter out = new StringWriter();
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      transformer.transform(new DOMSource(document), new StreamResult(out));
      return out.toString();
    } catch (Exception e) {
      throw new IllegalStateException("Could not serialize the document: " + e.getMessage(), e);
    }
  }

  /** @return the text of the child of the document's information block; never empty */
  private static String information(Document document, String child) {
    NodeList nodes = select(document, "/*/information/" + child);
    String text = nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    if (text.isEmpty()) {
      throw new IllegalArgumentException("The document has no information/" + child);
    }
    return text;
  }

  private static List<Element> devices(Document unit) {
    NodeList nodes = select(unit, DEVICES);
    List<Element> devices = new ArrayList<Element>();
    for (int i = 0; i < nodes.getLength(); i++) {
      devices.add((Element) nodes.item(i));
    }
    return devices;
  }

  private static NodeList select(Document document, String xpath) {
    try {
      return (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, document, XPathConstants.NODESET);
    } catch (Exception e) {
      throw new IllegalArgumentException("Invalid XPath " + xpath, e);
    }
  }
}
