package cern.fesa.control.creation;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Creates the files of new FESA projects in the workspace folder: a class project
 * &lt;ws&gt;/&lt;Class&gt;/src/&lt;Class&gt;.design and a deploy-unit project
 * &lt;ws&gt;/&lt;DU&gt;/src/&lt;DU&gt;.deploy.
 * The Eclipse project itself is made afterwards by the plug-in.
 */
public final class FesaProjectCreator {

  private static final Logger LOGGER = LoggerFactory.getLogger(FesaProjectCreator.class);

  /** The longest deploy-unit name; a class name must leave room for the "_DU" of its deploy unit */
  public static final int MAX_NAME_LENGTH = 30;

  /** The suffix of the deploy unit the new-class wizard creates with a class */
  private static final String DEPLOY_UNIT_SUFFIX = "_DU";

  /** The form of class and deploy-unit names, as the schemas define them */
  private static final String NAME_PATTERN = "[A-Z][A-Za-z0-9_]*";

  /** The version of new classes and deploy units */
  private static final String FIRST_VERSION = "1.0.0";

  /** The state of new classes and deploy units */
  private static final String FIRST_STATE = "Development";

  /** What is wrong with a project name */
  public enum ProjectNameError {
    /** The name is valid */
    NO_ERROR,
    NAME_EMPTY,
    NAME_TOO_LONG,
    /** The name does not match [A-Z][A-Za-z0-9_]* */
    NAME_FORMAT_ERROR
  }

  private FesaProjectCreator() {
  }

  /**
   * @param name a project name: the name of the class or deploy unit
   * @param type the kind of project
   * @return what is wrong with the name, {@link ProjectNameError#NO_ERROR} for a valid name
   */
  public static ProjectNameError validateProjectName(String name, ProjectType type) {
    int maxLength = type == ProjectType.CLASS_PROJECT
        ? MAX_NAME_LENGTH - DEPLOY_UNIT_SUFFIX.length() : MAX_NAME_LENGTH;
    if (name.isEmpty()) {
      return ProjectNameError.NAME_EMPTY;
    } else if (name.length() > maxLength) {
      return ProjectNameError.NAME_TOO_LONG;
    } else if (!name.matches(NAME_PATTERN)) {
      return ProjectNameError.NAME_FORMAT_ERROR;
    }
    return ProjectNameError.NO_ERROR;
  }

  /**
   * Writes the design of a new class project: &lt;workspaceDir&gt;/&lt;className&gt;/src/&lt;className&gt;.design,
   * a copy of the template (or of the library's default class template) named after the class and
   * written for the FESA version.
   * @param className the class (and project) name
   * @param fesaVersion the FESA version of the class
   * @param workspaceDir the workspace folder
   * @param template the design to start from, null for the default template
   * @return the design document
   * @throws FesaException when the design exists already or cannot be written
   */
  public static FesaDocument createClassProject(String className, Version fesaVersion, File workspaceDir,
      FesaDocument template) throws FesaException {
    FesaDocument design = new FesaDocument(new File(workspaceDir, className),
        FesaProjectUtils.getClassDocument(className).getPath());
    if (design.exists()) {
      throw new FesaException("The class design " + design.getAbsolutePath() + " exists already");
    }
    DesignClass designClass = template == null ? readDefaultTemplate() : template.<DesignClass>read();
    setInformation(designClass.getXmlDocument(), "class-name", className);
    setInformation(designClass.getXmlDocument(), "fesa-version", fesaVersion.toString());
    setInformation(designClass.getXmlDocument(), "state", FIRST_STATE);
    design.getParentFile().mkdirs();
    design.write(designClass);
    LOGGER.info("Created the class design {}", design.getAbsolutePath());
    return design;
  }

  /**
   * Writes the deploy unit of a new deploy-unit project:
   * &lt;workspaceDir&gt;/&lt;name&gt;/src/&lt;name&gt;.deploy,
   * deploying the class in a mixed (server and real-time) executable.
   * @param deployUnitName the deploy-unit (and project) name
   * @param fesaVersion the FESA version of the deploy unit
   * @param workspaceDir the workspace folder
   * @param designClass the class the deploy unit runs
   * @return the deploy-unit document
   * @throws FesaException when the deploy unit exists already or cannot be written
   */
  public static FesaDocument createDeployUnitProject(String deployUnitName, Version fesaVersion, File workspaceDir,
      DesignClass designClass) throws FesaException {
    FesaDocument deployUnit = new FesaDocument(new File(workspaceDir, deployUnitName + File.separator + "src"),
        deployUnitName + ".deploy");
    if (deployUnit.exists()) {
      throw new FesaException("The deploy unit " + deployUnit.getAbsolutePath() + " exists already");
    }
    Document document = FesaProjectUtils.newDocument("deploy-unit", "deployment/deployment.xsd");
    Element root = document.getDocumentElement();
    Element information = FesaProjectUtils.addElement(root, "information", null);
    FesaProjectUtils.addElement(information, "deploy-unit-name", deployUnitName);
    FesaProjectUtils.addElement(information, "version", FIRST_VERSION);
    FesaProjectUtils.addElement(information, "fesa-version", fesaVersion.toString());
    FesaProjectUtils.addElement(information, "state", FIRST_STATE);
    Element classes = FesaProjectUtils.addElement(root, "classes", null);
    Element deployed = FesaProjectUtils.addElement(classes, "class", null);
    deployed.setAttribute("name", designClass.getName());
    deployed.setAttribute("version", designClass.getVersion().toString());
    FesaProjectUtils.addElement(FesaProjectUtils.addElement(root, "executables", null), "executable", "mixed");
    deployUnit.getParentFile().mkdirs();
    FesaProjectUtils.writeNewDocument(document, deployUnit);
    LOGGER.info("Created the deploy unit {}", deployUnit.getAbsolutePath());
    return deployUnit;
  }

  private static DesignClass readDefaultTemplate() throws FesaException {
    try (InputStream in = FesaProjectCreator.class.getResourceAsStream("DefaultClass.design")) {
      return new DesignClass(XmlUtils.buildDocument(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
    } catch (Exception e) {
      throw new FesaException("Could not read the default class template", e);
    }
  }

  private static void setInformation(Document document, String child, String value) {
    Node node = document.getDocumentElement().getElementsByTagName("information").item(0);
    for (Node element = node.getFirstChild(); element != null; element = element.getNextSibling()) {
      if (child.equals(element.getNodeName())) {
        element.setTextContent(value);
      }
    }
  }
}
