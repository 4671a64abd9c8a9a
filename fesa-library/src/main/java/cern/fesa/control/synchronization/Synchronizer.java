package cern.fesa.control.synchronization;

import cern.fesa.control.release.ReleaseManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.FesaEntityFactory;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.utils.file.FileUtils;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The code and document generator of one FESA version. It writes into the document's project:
 * subsets ({@code P/subset}, instance subsets in {@code <FEC>/subset}), documentation ({@code P/docs}),
 * mock instances, the FECs' start scripts, and the C++ skeletons and Makefile of classes and deploy units.
 */
public class Synchronizer {

  private static final Logger LOGGER = LoggerFactory.getLogger(Synchronizer.class);

  private final Version fesaVersion;

  Synchronizer(Version fesaVersion) {
    this.fesaVersion = fesaVersion;
  }

  /**
   * Writes one subset document per subset of the class (subset-interfaces/subset): for a class design
   * {@code P/subset/<Subset>.subset}, for a deploy unit {@code P/subset/<Subset>.deploysubset}, for an
   * instance {@code <FEC folder>/subset/<Subset>.instancesubset}. The classes of a deploy unit are each
   * found at {@code P/../<Class>/src/<Class>.design}; an instance's deploy unit is
   * {@code P/src/<deploy-unit-name>.deploy}.
   * @param doc a class design, deploy unit or instance
   * @return the subset folder, null when no class defines a subset
   */
  public File synchronizeSubsets(FesaDocument doc) throws FesaException {
    File folder = null;
    for (FesaDocument classDesign : classDesignsOf(doc)) {
      File written = new SubsetGenerator(doc, classDesign).generate();
      folder = written == null ? folder : written;
    }
    return folder;
  }

  /**
   * Writes the HTML documentation of the document's content.
   * @param doc a class design, deploy unit or instance
   * @return {@code P/docs/<name>.html}, name being the class, deploy unit or server name
   */
  public File synchronizeHTMLDocumentation(FesaDocument doc) throws FesaException {
    return new Documentation(doc).write(true);
  }

  /**
   * Writes the documentation of the document's content as plain text.
   * @param doc a class design, deploy unit or instance
   * @return {@code P/docs/<name>.txt}, name being the class, deploy unit or server name
   */
  public File synchronizeDocumentation(FesaDocument doc) throws FesaException {
    return new Documentation(doc).write(false);
  }

  /**
   * Writes a mock of an instance beside it, {@code <name>_mock.instance}: the same instance with each
   * device renamed {@code <device>_mock} and without the database IDs.
   * @param doc an instance
   * @return the mock instance document
   */
  public FesaDocument synchronizeMockInstance(FesaDocument doc) throws FesaException {
    if (!doc.isInstantiationClass()) {
      throw new FesaException("A mock instance is made from an instance document, not from " + doc.getName());
    }
    InstantiationClass mock = doc.read();
    for (Element device : mock.getAllDeviceElements()) {
      device.setAttribute("name", device.getAttribute("name") + "_mock");
      device.removeAttribute("ID");
    }
    FesaDocument mockDocument = new FesaDocument(doc.getParentFile(),
        FileUtils.getNameWithoutExtension(doc) + "_mock.instance");
    mockDocument.write(mock);
    LOGGER.debug("Mock instance {} written", mockDocument);
    return mockDocument;
  }

  /**
   * Writes into each FEC folder {@code P/src/test/<FEC>} (a folder holding {@code <FEC>Timing.xml}) the
   * script {@code startManually_<DU>_<X>.sh} that starts the deploy unit's first executable
   * {@code <DU>_<X>} (X: M mixed, S server, R rt) with the instance installed beside it,
   * {@code <DU>.instance}. It sets CMW_DIRECTORY_CLIENT_SERVERLIST to the directory servers of the
   * current release environment ({@code dev00a}, {@code int00a} or {@code pro00a}).
   * @param deployUnit a deploy unit
   * @return the scripts written
   */
  public List<File> synchronizeRunScript(FesaDocument deployUnit) throws FesaException {
    DeployUnit du = deployUnit.read();
    String name = du.getName();
    String executable = executableName(name, du.getExecutables().get(0));
    String environment = ServiceLocator.getService(ReleaseManager.class).getCurrentReleaseEnvironment().getName();
    String code = "Development".equals(environment) ? "dev" : "Integration".equals(environment) ? "int" : "pro";
    String script = "#!/bin/sh\n"
        + "# Starts " + executable + " of the deploy unit " + name + " by hand, from the FEC folder it is\n"
        + "# installed in with the instance " + name + ".instance (" + environment + " environment).\n"
        + "export CMW_DIRECTORY_CLIENT_SERVERLIST=" + code + "00a:5021\n"
        + "cd \"$(dirname \"$0\")\" || exit 1\n"
        + "exec ./" + executable + " -instance " + name + ".instance \"$@\"\n";
    List<File> scripts = new ArrayList<File>();
    File[] folders = new File(deployUnit.getProjectPath(), "src/test").listFiles();
    for (File fec : folders == null ? new File[0] : folders) {
      if (new File(fec, fec.getName() + "Timing.xml").isFile()) {
        File file = new File(fec, "startManually_" + executable + ".sh");
        write(file, script);
        file.setExecutable(true);
        scripts.add(file);
      }
    }
    return scripts;
  }

  /**
   * Writes the C++ code of a class or deploy unit. A class gets {@code <Action>.h} and {@code .cpp}
   * skeletons per server action in {@code P/src/<Class>/Server} and per real-time action in
   * {@code P/src/<Class>/RealTime}; a deploy unit gets its main {@code P/src/<DU>.cpp}. Existing
   * sources are kept as the user edited them. Both get {@code P/Makefile}, rewritten each time:
   * {@code make all CPU=<cpu>} builds {@code build/<cpu>/lib<Class>.a} or the executables
   * {@code build/<cpu>/<DU>_<X>}, linked with {@code ../<Class>/build/<cpu>/lib<Class>.a};
   * {@code make clean} removes build.
   * @param doc a class design or deploy unit
   * @return the files written
   */
  public List<File> synchronizeCode(FesaDocument doc) throws FesaException {
    return new CodeGenerator(doc, fesaVersion).generate();
  }

  /**
   * @param deployUnit a deploy unit name
   * @param executable server, rt or mixed
   * @return the name of the deploy unit's program for that executable
   */
  static String executableName(String deployUnit, String executable) {
    return deployUnit + "_" + ("rt".equals(executable) ? "R" : "server".equals(executable) ? "S" : "M");
  }

  /**
   * @return the class design of a class, the class designs of a deploy unit or of an instance
   */
  static List<FesaDocument> classDesignsOf(FesaDocument doc) throws FesaException {
    if (doc.isDesignClass()) {
      return Arrays.asList(doc);
    }
    FesaDocument deployUnit = doc.isInstantiationClass() ? deployUnitOf(doc) : doc;
    if (!deployUnit.isDeployUnit()) {
      throw new FesaException(doc.getName() + " is no class design, deploy unit or instance");
    }
    List<FesaDocument> designs = new ArrayList<FesaDocument>();
    File workspace = new File(doc.getProjectPath()).getParentFile();
    for (DesignClassHeader header : ((DeployUnit) deployUnit.read()).getClasses()) {
      String name = header.getName();
      designs.add(new FesaDocument(workspace, name + File.separator + "src" + File.separator + name + ".design"));
    }
    return designs;
  }

  /**
   * @return the deploy unit of an instance: {@code P/src/<deploy-unit-name>.deploy}
   */
  static FesaDocument deployUnitOf(FesaDocument instance) throws FesaException {
    String name = ((InstantiationClass) instance.read()).getDeployUnitName();
    return new FesaDocument(new File(instance.getProjectPath(), "src"), name + ".deploy");
  }

  /**
   * Writes a copy of a FESA document's DOM into a file.
   */
  static void write(File file, Document document) throws FesaException {
    new FesaDocument(file).write(FesaEntityFactory.newFesaEntity(document));
  }

  /**
   * Writes a text file, creating its folder.
   */
  static void write(File file, String content) throws FesaException {
    try {
      file.getParentFile().mkdirs();
      FileUtils.writeFile(file, content);
    } catch (IOException e) {
      throw new FesaException("Could not write " + file + ": " + e.getMessage(), e);
    }
  }
}
