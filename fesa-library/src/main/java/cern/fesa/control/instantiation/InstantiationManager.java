package cern.fesa.control.instantiation;

import cern.fesa.control.creation.FesaProjectUtils;
import cern.fesa.control.utils.LabUtils;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;
import cern.fesa.utils.file.FileUtils;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Creates the FEC folders and instantiation units of deploy-unit projects
 * (&lt;project&gt;/src/test/&lt;FEC&gt;/&lt;name&gt;.instance) and brings instances to their deploy unit's
 * version.
 */
public class InstantiationManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(InstantiationManager.class);

  private static final String INFORMATION = "/instantiation-unit/information/";

  /**
   * Writes &lt;fecFolder&gt;/&lt;instanceName&gt;.instance, replacing it: a new instantiation unit of the deploy
   * unit on the FEC of the folder, with a global device and a device per class, or a copy of the
   * base instance moved to that FEC (its global devices renamed, its device IDs dropped: the
   * database gives the new devices theirs). The information block is filled from the deploy unit
   * and the FEC.
   * @param deployUnit the deploy unit
   * @param fecFolder the FEC folder
   * @param instanceName the name of the instance file, without extension
   * @param baseInstance the instance to copy, null for a new one
   * @return the instance document
   */
  public FesaDocument createInstance(FesaDocument deployUnit, File fecFolder, String instanceName,
      FesaDocument baseInstance) throws FesaException {
    DeployUnit unit = deployUnit.read();
    String fec = fecFolder.getName();
    FesaDocument instance = new FesaDocument(fecFolder, instanceName + ".instance");
    if (baseInstance == null) {
      Document document = newInstance(unit, fec);
      fillInformation(new InstantiationClass(document), unit, fec);
      FesaProjectUtils.writeNewDocument(document, instance);
    } else {
      InstantiationClass copy = baseInstance.read();
      fillInformation(copy, unit, fec);
      for (Element device : copy.getAllDeviceElements()) {
        device.removeAttribute("ID");
      }
      for (Element global : copy.getGlobalInstanceElements()) {
        global.setAttribute("name", LabUtils.createGlobalDeviceName(global.getParentNode().getNodeName(), fec));
      }
      instance.write(copy);
    }
    LOGGER.info("Created the instance {} of {} for FEC {}", instance.getName(), unit.getName(), fec);
    return instance;
  }

  /**
   * Creates the folder of a FEC in the deploy unit's project, &lt;project&gt;/src/test/&lt;fecName&gt;, and
   * writes the FEC's timing configuration into &lt;fecName&gt;Timing.xml when it is given.
   * @param deployUnit the deploy unit
   * @param fecName the FEC
   * @param fecConfig the content of the timing configuration, null for none
   * @return the FEC folder
   */
  public File createFec(FesaDocument deployUnit, String fecName, String fecConfig) throws IOException {
    File fecFolder = new File(deployUnit.getProjectPath(),
        "src" + File.separator + "test" + File.separator + fecName);
    fecFolder.mkdirs();
    if (fecConfig != null) {
      FileUtils.writeFile(new File(fecFolder, fecName + "Timing.xml"), fecConfig);
    }
    return fecFolder;
  }

  /**
   * Brings the instance, in place, to the current version of its deploy unit
   * (&lt;project&gt;/src/&lt;DU&gt;.deploy): its deploy-unit version and FESA version.
   * @param instance the instance document
   */
  public void promoteInstance(FesaDocument instance) throws FesaException {
    InstantiationClass entity = instance.read();
    FesaDocument deployUnit = new FesaDocument(new File(instance.getProjectPath(), "src"),
        entity.getDeployUnitName() + ".deploy");
    DeployUnit unit = deployUnit.read();
    setInformation(entity, "deploy-unit-version", unit.getVersion().toString());
    setInformation(entity, "fesa-version", unit.getFesaVersion().toString());
    instance.write(entity);
    LOGGER.info("Promoted {} to {} {} (FESA {})", instance.getName(), unit.getName(), unit.getVersion(),
        unit.getFesaVersion());
  }

  /** A document with an empty information block and the classes of the deploy unit */
  private static Document newInstance(DeployUnit unit, String fec) throws FesaException {
    Document document = FesaProjectUtils.newDocument("instantiation-unit", "instantiation/instantiation.xsd");
    Element root = document.getDocumentElement();
    Element information = FesaProjectUtils.addElement(root, "information", null);
    for (String child : new String[] {"deploy-unit-name", "deploy-unit-version", "fec-name", "server-name",
        "timestamp", "fesa-version"}) {
      FesaProjectUtils.addElement(information, child, null);
    }
    Element classes = FesaProjectUtils.addElement(root, "classes", null);
    for (DesignClassHeader header : unit.getClasses()) {
      Element fesaClass = FesaProjectUtils.addElement(classes, header.getName(), null);
      FesaProjectUtils.addElement(fesaClass, "global-instance", null)
          .setAttribute("name", LabUtils.createGlobalDeviceName(header.getName(), fec));
      FesaProjectUtils.addElement(fesaClass, "device-instance", null)
          .setAttribute("name", header.getName() + "Device." + fec);
    }
    return document;
  }

  /**
   * Fills the information block for the deploy unit on the FEC. The server is
   * &lt;DU&gt;_&lt;first letter of the first executable&gt;.&lt;FEC&gt;, e.g. Demo_DU_M.fec01.
   */
  private static void fillInformation(InstantiationClass instance, DeployUnit unit, String fec)
      throws FesaException {
    String executable = unit.getExecutables().get(0).substring(0, 1).toUpperCase();
    setInformation(instance, "deploy-unit-name", unit.getName());
    setInformation(instance, "deploy-unit-version", unit.getVersion().toString());
    setInformation(instance, "fec-name", fec);
    setInformation(instance, "server-name", unit.getName() + "_" + executable + "." + fec);
    setInformation(instance, "timestamp",
        LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")));
    setInformation(instance, "fesa-version", unit.getFesaVersion().toString());
  }

  /** Sets the text of the information element, when the instance has it */
  private static void setInformation(InstantiationClass instance, String child, String value)
      throws FesaException {
    for (Node node : instance.getNodes(INFORMATION + child)) {
      node.setTextContent(value);
    }
  }
}
