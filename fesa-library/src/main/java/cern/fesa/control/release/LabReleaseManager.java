/*
 * Releases FESA documents in the lab and keeps the chosen release environment. A single-FEC
 * release runs four steps in order: regenerate the sources through the synchronizer of the
 * entity's FESA version, run make for the CPU, install the build results, then export to the
 * database; the LabParameters flags can skip the first, second and last steps. The FESA Explorer
 * pages and zip come from NavigatorManager and are published into the web area or a given folder.
 * exportAllToDatabase keeps state between calls so that calls for further FECs of one document
 * skip classes and deploy units that are unchanged. upload2Server sends one file to the web server
 * by HTTP PUT.
 */
package cern.fesa.control.release;

import cern.fesa.control.build.BuildManager;
import cern.fesa.control.configuration.LabParameters;
import cern.fesa.control.database.DataBaseManager;
import cern.fesa.control.navigator.NavigatorManager;
import cern.fesa.control.resource.ClassProjectLocator;
import cern.fesa.control.synchronization.Synchronizer;
import cern.fesa.control.synchronization.SynchronizerFactory;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;
import cern.fesa.utils.process.ProcessUtils;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributeView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The lab's release manager. A class release installs the class's library and headers in the released classes
 * (see {@link ClassProjectLocator}); a deploy-unit release to a FEC installs the executables, the FEC's instance as
 * &lt;DU&gt;.instance, the start scripts and the release options (&lt;DU&gt;.options) in
 * {@value #FEC_AREA}/&lt;FEC&gt;/&lt;DU&gt;/.
 */
public class LabReleaseManager implements ReleaseManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(LabReleaseManager.class);

  /** The FEC initialization area: a folder per FEC holding a folder per deploy unit */
  public static final String FEC_AREA = "/common/export/fesa/local";
  /** The FESA web server's folder of the FESA Explorers */
  public static final String FEX_AREA = "/common/usr/fesa/htdocs/fex";
  /** The upload target on the lab web (WebDAV) server, unless the system property fesa.upload.url names another */
  public static final String UPLOAD_URL = "https://dav.lab.example/dav/fesa/classes/";

  /**
   * The four environments in order; each second argument is one of the database names that
   * DataBaseManager.setReleaseDatabase documents.
   */
  private final List<ReleaseEnvironment> environments = Collections.unmodifiableList(Arrays.asList(
      new ReleaseEnvironment("Development", "DEV_GSI"),
      new ReleaseEnvironment("Integration", "INT_GSI"),
      new ReleaseEnvironment("inUse", "SEMI_PRO_GSI"),
      new ReleaseEnvironment("Production", "PRO_GSI")));

  /** Development until the user chooses another environment */
  private ReleaseEnvironment currentEnvironment = environments.get(0);

  /**
   * The document exportAllToDatabase last exported with its dependencies, in which environment, the FECs it was
   * called for since, and the modification time of each class and deploy unit when exported
   */
  private FesaDocument exportedDocument;
  private ReleaseEnvironment exportedEnvironment;
  private final Set<String> exportedFecs = new HashSet<String>();
  private final Map<FesaDocument, Long> exportedLastModified = new HashMap<FesaDocument, Long>();

  /**
   * The same unmodifiable list on every call, so callers cannot add or remove environments.
   */
  @Override
  public List<ReleaseEnvironment> getReleaseEnvironments() {
    return environments;
  }

  @Override
  public ReleaseEnvironment getCurrentReleaseEnvironment() {
    return currentEnvironment;
  }

  /**
   * Any environment is accepted. exportAllToDatabase compares environments with ==, so an equal
   * but different object counts as a change of environment.
   */
  @Override
  public void setCurrentReleaseEnvironment(ReleaseEnvironment environment) {
    currentEnvironment = environment;
  }

  /**
   * Each FEC gets a full single-FEC release, so sources are regenerated and rebuilt once per FEC;
   * an empty list does nothing.
   */
  @Override
  public void release(FesaDocument document, String cpu, String buildArguments, List<String> fecs, boolean rtUsage,
      boolean customTimingScriptUsage, String customTimingScriptPath, boolean useComfortFunctions)
      throws FesaException {
    for (String fec : fecs) {
      release(document, cpu, buildArguments, fec, rtUsage, customTimingScriptUsage, customTimingScriptPath,
          useComfortFunctions);
    }
  }

  @Override
  public void release(FesaDocument document, String cpu, String buildArguments, String fec, boolean rtUsage,
      boolean customTimingScriptUsage, String customTimingScriptPath, boolean useComfortFunctions)
      throws FesaException {
    FesaEntity entity = document.read();
    File project = new File(document.getProjectPath());
    // Code generation comes before the build, which compiles the generated sources.
    if (!LabParameters.DONT_GENERATE_SOURCES) {
      Synchronizer synchronizer = SynchronizerFactory.getInstance().getSynchronizer(entity.getFesaVersion());
      synchronizer.synchronizeCode(document);
      // Only deploy units get a run script.
      if (document.isDeployUnit()) {
        synchronizer.synchronizeRunScript(document);
      }
    }
    if (!LabParameters.DONT_COMPILE_SOURCES) {
      build(project, cpu, buildArguments);
    }
    // The build results are taken from build/<cpu> even when compilation is skipped, so earlier
    // build results are installed then.
    File build = new File(project, "build" + File.separator + cpu);
    try {
      if (entity instanceof DesignClass) {
        installClass((DesignClass) entity, project, build, cpu);
      } else if (entity instanceof DeployUnit && !fec.isEmpty()) {
        installDeployUnit((DeployUnit) entity, project, build, fec, rtUsage,
            customTimingScriptUsage ? customTimingScriptPath : "", useComfortFunctions);
      }
    } catch (IOException e) {
      throw new FesaException("Could not install " + document.getName() + ": " + e.getMessage(), e);
    }
    // The export runs only after a successful install, since any failure before it throws.
    if (LabParameters.EXPORT_TO_DATABASE) {
      ServiceLocator.getService(DataBaseManager.class).export(document, cpu);
    }
  }

  /** Runs the project's Makefile for the CPU */
  private void build(File project, String cpu, String buildArguments) throws FesaException {
    // Build arguments replace "CPU=<cpu>" entirely: with x86_64 and no arguments this runs "make
    // CPU=x86_64", and with "-k" it runs "make -k" with no CPU. The line is run by sh.
    String arguments = buildArguments == null || buildArguments.isEmpty() ? "CPU=" + cpu : buildArguments;
    LOGGER.debug(ProcessUtils.run(project, "/bin/sh", "-c", "make " + arguments));
  }

  private void installClass(DesignClass design, File project, File build, String cpu)
      throws FesaException, IOException {
    String name = design.getName();
    // The target folder is the released-class path of this name, version and CPU.
    File target = ClassProjectLocator.getReleasedClassPath(new DesignClassHeader(name, design.getVersion()), cpu);
    install(new File(build, "lib" + name + ".a"), new File(target, "lib"));
    Path sources = new File(project, "src").toPath();
    // src/<Class> holds the actions' code: a class without actions has no headers
    try (Stream<Path> files = Files.isDirectory(sources.resolve(name)) ? Files.walk(sources.resolve(name))
        : Stream.empty()) {
      for (Path header : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".h"))::iterator) {
        install(header.toFile(), new File(target, "include" + File.separator
            + sources.relativize(header.getParent())));
      }
    }
    LOGGER.info("Class {} {} installed in {}", name, design.getVersion(), target);
  }

  private void installDeployUnit(DeployUnit deployUnit, File project, File build, String fec, boolean rtUsage,
      String timingScript, boolean useComfortFunctions) throws FesaException, IOException {
    String name = deployUnit.getName();
    File fecFolder = new File(project, "src" + File.separator + "test" + File.separator + fec);
    File instance = new File(fecFolder, "DeviceData_" + name + ".instance");
    // The instance is checked before anything is copied, so a FEC without one leaves the FEC area
    // untouched.
    if (!instance.exists()) {
      throw new FesaException("No instance " + instance + " for FEC " + fec);
    }
    File target = new File(FEC_AREA + File.separator + fec + File.separator + name);
    for (String executable : deployUnit.getExecutables()) {
      // Each executable's suffix is its upper-cased first letter, e.g. "mixed" gives Demo_DU_M and
      // startManually_Demo_DU_M.sh; this is the letter rule InstantiationManager uses for server
      // names.
      String suffix = "_" + Character.toUpperCase(executable.charAt(0));
      install(new File(build, name + suffix), target);
      install(new File(fecFolder, "startManually_" + name + suffix + ".sh"), target);
    }
    install(instance, target);
    // The instance is installed under its own name and then renamed to <DU>.instance, replacing
    // the file of an earlier release.
    Files.move(new File(target, instance.getName()).toPath(), new File(target, name + ".instance").toPath(),
        StandardCopyOption.REPLACE_EXISTING);
    String timingScriptName = "";
    if (!timingScript.isEmpty()) {
      install(new File(timingScript), target);
      // Only the script's file name is recorded in the options; the script itself sits in the
      // target folder.
      timingScriptName = new File(timingScript).getName();
    }
    // Three lines, e.g. USE_RT=true, TIMING_SCRIPT= (empty when there is no script),
    // COMFORT_FUNCTIONS=false; the file is overwritten on each release.
    Files.write(new File(target, name + ".options").toPath(), Arrays.asList("USE_RT=" + rtUsage,
        "TIMING_SCRIPT=" + timingScriptName, "COMFORT_FUNCTIONS=" + useComfortFunctions));
    LOGGER.info("Deploy unit {} installed in {}", name, target);
  }

  /**
   * Copies the file into the folder, through the lab's install command when one is set, and gives it the lab's
   * install group when one is set.
   */
  private void install(File file, File folder) throws FesaException, IOException {
    if (!file.exists()) {
      // Files installed before this one stay in place when this exception aborts the install.
      throw new FesaException("Nothing to install: " + file + " does not exist");
    }
    folder.mkdirs();
    File target = new File(folder, file.getName());
    if (LabParameters.INSTALL_COMMAND.isEmpty()) {
      Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING,
          StandardCopyOption.COPY_ATTRIBUTES);
    } else {
      // The install command gets the source and the target file as its two last arguments, each in
      // single quotes.
      ProcessUtils.run(null, "/bin/sh", "-c", LabParameters.INSTALL_COMMAND + " '" + file + "' '" + target + "'");
    }
    if (!LabParameters.INSTALL_GROUP.isEmpty()) {
      GroupPrincipal group = target.toPath().getFileSystem().getUserPrincipalLookupService()
          .lookupPrincipalByGroupName(LabParameters.INSTALL_GROUP);
      // The group is set through the POSIX attribute view, so this step needs a file system that
      // offers that view.
      Files.getFileAttributeView(target.toPath(), PosixFileAttributeView.class).setGroup(group);
    }
  }

  @Override
  public List<FesaDocument> sortForRelease(List<FesaDocument> documents) {
    List<FesaDocument> sorted = new ArrayList<FesaDocument>(documents);
    // Documents that are not deploy units (false) sort before deploy units (true), so classes are
    // released first. List.sort is stable, so each group keeps the caller's order; the caller's
    // list is left unchanged.
    sorted.sort(Comparator.comparing(FesaDocument::isDeployUnit));
    return sorted;
  }

  @Override
  public void releaseNavigator(FesaDocument instance) throws FesaException {
    InstantiationClass entity = instance.read();
    File fex = new File(instance.getParentFile(), "fex");
    File target = new File(FEX_AREA + File.separator + entity.getDeployUnitName() + File.separator
        + entity.getFecName());
    try {
      // Pages are generated only when the fex folder is missing; an existing folder is published
      // as it is.
      if (!fex.isDirectory()) {
        ServiceLocator.getService(NavigatorManager.class).prepare(instance);
      }
      // Only the entries directly in the fex folder are installed, into <FEX_AREA>/<DU>/<FEC>.
      for (File page : fex.listFiles()) {
        install(page, target);
      }
    } catch (IOException e) {
      throw new FesaException("Could not publish the FESA Explorer of " + instance.getName(), e);
    }
  }

  @Override
  public void copyDeployUnitFEXzipFile(FesaDocument deployUnit, File fecDirectory, String targetDirectory)
      throws FesaException {
    String name = deployUnit.read().getName();
    File zip = new File(fecDirectory, name + ".fex.zip");
    try {
      // When the zip is missing it is prepared from the FEC's DeviceData_<DU>.instance.
      if (!zip.exists()) {
        ServiceLocator.getService(NavigatorManager.class)
            .prepare(new FesaDocument(fecDirectory, "DeviceData_" + name + ".instance"));
      }
      // The FEC's name is part of the target name, e.g. Demo_DU_fec01.fex.zip, so zips of
      // different FECs do not overwrite each other.
      File target = new File(targetDirectory, name + "_" + fecDirectory.getName() + ".fex.zip");
      target.getParentFile().mkdirs();
      Files.copy(zip.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
      LOGGER.info("FESA Explorer of {} on {} copied to {}", name, fecDirectory.getName(), target);
    } catch (IOException e) {
      throw new FesaException("Could not copy the FESA Explorer of " + name + ": " + e.getMessage(), e);
    }
  }

  @Override
  public boolean exportAllToDatabase(FesaDocument document, String fec) throws FesaException {
    DataBaseManager database = ServiceLocator.getService(DataBaseManager.class);
    // The first configured CPU is used, so at least one CPU must be configured.
    String cpu = ServiceLocator.getService(BuildManager.class).getCpuList()[0];
    FesaDocument deployUnit = document;
    if (document.isInstantiationClass()) {
      InstantiationClass instance = document.read();
      // An instance's deploy unit is src/<DU>.deploy in the instance's own project.
      deployUnit = new FesaDocument(document.getProjectPath() + File.separator + "src" + File.separator
          + instance.getDeployUnitName() + ".deploy");
    }
    // called once per FEC: for the next FEC of the same document in the same environment, the classes and deploy
    // unit are exported already, unless changed since
    boolean nextFec = document.equals(exportedDocument) && currentEnvironment == exportedEnvironment
        && !exportedFecs.contains(fec);
    List<FesaDocument> documents = new ArrayList<FesaDocument>();
    if (deployUnit.isDeployUnit()) {
      for (DesignClassHeader deployed : ((DeployUnit) deployUnit.read()).getClasses()) {
        // Each deployed class is read from its sibling class project,
        // <workspace>/<Class>/src/<Class>.design.
        documents.add(new FesaDocument(deployUnit.getProjectPath() + File.separator + ".." + File.separator
            + deployed.getName() + File.separator + "src" + File.separator + deployed.getName() + ".design"));
      }
      documents.add(deployUnit);
      // On a further FEC, documents whose modification time equals the one stored at their last
      // export are dropped. For example, after fec01 exported A, B and the DU, a call for fec02
      // exports only what changed, plus the fec02 instance.
      documents.removeIf(
          exported -> nextFec && Long.valueOf(exported.lastModified()).equals(exportedLastModified.get(exported)));
    }
    // For a class design, deployUnit is the design itself, so only the design is exported.
    if (document.isDesignClass()) {
      documents.add(document);
    } else if (document.isInstantiationClass()) {
      documents.add(document);
    } else if (!fec.isEmpty()) {
      documents.add(new FesaDocument(deployUnit.getProjectPath() + File.separator + "src" + File.separator + "test"
          + File.separator + fec + File.separator + "DeviceData_" + ((DeployUnit) deployUnit.read()).getName()
          + ".instance"));
    }
    for (FesaDocument exported : documents) {
      if (exported.isInstantiationClass()) {
        // Instances are exported without a CPU and their modification times are not stored, so
        // they are exported on every call.
        database.export(exported);
      } else {
        database.export(exported, cpu);
        exportedLastModified.put(exported, exported.lastModified());
      }
    }
    // A new document or environment starts a new FEC set. Asking again for a FEC that was already
    // done also counts as new, so everything is exported again.
    if (!nextFec) {
      exportedDocument = document;
      exportedEnvironment = currentEnvironment;
      exportedFecs.clear();
    }
    exportedFecs.add(fec);
    // Failures surface as exceptions, so the result is true whenever the method returns.
    return true;
  }

  /**
   * Uploads a file (e.g. a class's HTML documentation) to the lab web server, by HTTP PUT into the folder of the
   * system property fesa.upload.url (default {@value #UPLOAD_URL}).
   * @param path the file
   * @param overwrite false to keep a file of that name already on the server
   * @return true when the file is on the server
   */
  public boolean upload2Server(String path, boolean overwrite) {
    File file = new File(path);
    try {
      // The file name is appended directly, so the base URL must end with "/".
      URL url = new URL(System.getProperty("fesa.upload.url", UPLOAD_URL) + file.getName());
      // Only an HTTP 200 on HEAD counts as present; any other status, e.g. 404, goes on with the
      // upload.
      if (!overwrite && status(url, "HEAD") == HttpURLConnection.HTTP_OK) {
        LOGGER.info("{} is already on the server", url);
        return false;
      }
      HttpURLConnection put = (HttpURLConnection) url.openConnection();
      put.setRequestMethod("PUT");
      put.setDoOutput(true);
      try (OutputStream out = put.getOutputStream()) {
        Files.copy(file.toPath(), out);
      }
      int status = put.getResponseCode();
      LOGGER.debug("Upload of {} to {}: HTTP {}", file, url, status);
      // Any 2xx status, e.g. 201 Created, counts as uploaded.
      return status >= 200 && status < 300;
    } catch (IOException e) {
      // I/O errors are logged and reported as false rather than thrown.
      LOGGER.error("Could not upload " + path, e);
      return false;
    }
  }

  private static int status(URL url, String method) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setRequestMethod(method);
    return connection.getResponseCode();
  }
}
