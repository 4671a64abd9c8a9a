/*
 * Runs LabDataBaseManager's REST queries against a LabServer HTTP server that is started once for
 * the class. The integration and production URLs reach the code through the fesa.rest.int.url and
 * fesa.rest.pro.url system properties. Each test gets a fresh TestWorkspace and its own store
 * folder, named by FesaDataManagementClient.STORE_PROPERTY. The manager is switched to INT_GSI
 * before each test and back to DEV_GSI after it. The tests export the Demo design, deploy unit and
 * instances, then check version listings, refusals, device listings and the files that land under
 * <store>/<database>/<kind>/.
 */
package cern.fesa.control.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cern.configdb.fesa.client.FesaDataManagementClient;
import cern.fesa.control.database.LabDataBaseManager.DesignInfo;
import cern.fesa.control.release.ReleaseEnvironment;
import cern.fesa.control.release.ReleaseManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.test.TestWorkspace;
import cern.fesa.utils.file.FileUtils;
import cern.fesa.utils.service.ServiceLocator;

import com.sun.net.httpserver.HttpServer;

import fesa.stubs.labserver.LabServer;

import java.io.File;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The REST queries of LabDataBaseManager against the lab server stand-in, in the Integration database. */
public class LabDataBaseManagerRestTest {

  /**
   * Workspace-relative path of the design most tests export; document and edit resolve it against
   * the current workspace.
   */
  private static final String DESIGN = "Demo/src/Demo.design";

  @ClassRule
  public static TemporaryFolder uploads = new TemporaryFolder();

  /**
   * Shared by every test of the class: started in startServer and stopped in stopServer.
   */
  private static HttpServer server;

  @Rule
  public TestWorkspace workspace = new TestWorkspace();

  private LabDataBaseManager manager;
  private File store;

  @BeforeClass
  public static void startServer() throws Exception {
    // Port 0 lets the system pick a free port, so the real port is read back from getAddress for
    // the URLs.
    server = LabServer.start(0, uploads.getRoot());
    String url = "http://localhost:" + server.getAddress().getPort();
    // Both databases are served by the one server and told apart only by the /int/ and /pro/ path
    // prefixes.
    System.setProperty("fesa.rest.int.url", url + "/int/");
    System.setProperty("fesa.rest.pro.url", url + "/pro/");
  }

  @AfterClass
  public static void stopServer() {
    // stop(0) does not wait for open exchanges; the properties are cleared so no later test class
    // is sent to a stopped server.
    server.stop(0);
    System.clearProperty("fesa.rest.int.url");
    System.clearProperty("fesa.rest.pro.url");
  }

  @Before
  public void setUp() throws Exception {
    store = workspace.newFolder("store");
    System.setProperty(FesaDataManagementClient.STORE_PROPERTY, store.getPath());
    // The cast holds only while ServiceLocator hands out a LabDataBaseManager for DataBaseManager.
    manager = (LabDataBaseManager) ServiceLocator.getService(DataBaseManager.class);
    manager.setReleaseDatabase("INT_GSI");
    // (?s) lets .* cross line breaks, so the whole subset-interfaces block, nested subsets
    // included, is removed and the design is exported under its own class name.
    edit(DESIGN, "(?s)<subset-interfaces>.*</subset-interfaces>", "");
  }

  @After
  public void tearDown() {
    // Puts the database back to DEV_GSI, since tests here switch it to INT_GSI, PRO_GSI or
    // DEV_GSI.
    manager.setReleaseDatabase("DEV_GSI");
    System.clearProperty(FesaDataManagementClient.STORE_PROPERTY);
  }

  /**
   * A new FesaDocument on each call, so every export sees the file as edit last wrote it.
   */
  private FesaDocument document(String path) {
    return new FesaDocument(workspace.file(path));
  }

  /**
   * Applies replaceAll to the whole file text, so regex is a pattern and $ or backslash in the
   * replacement are special.
   */
  private void edit(String path, String regex, String replacement) throws Exception {
    File file = workspace.file(path);
    FileUtils.writeFile(file, FileUtils.readFile(file).replaceAll(regex, replacement));
  }

  @Test
  public void listsTheVersionsOfADesignInTheEnvironmentsDatabase() throws Exception {
    manager.export(document(DESIGN), "x86_64");
    // Bumping the version lets the second export succeed; at the same version it is refused, as
    // the next test shows.
    edit(DESIGN, "<version>1.0.0</version>", "<version>1.1.0</version>");
    manager.export(document(DESIGN), "x86_64");

    Map<String, DesignInfo> versions = manager.listFESADesignsInDB(document(DESIGN));
    // The key set reads [1.0.0, 1.1.0], so the map lists both stored versions with the older one
    // first.
    assertEquals("[1.0.0, 1.1.0]", versions.keySet().toString());
    DesignInfo info = versions.get("1.1.0");
    assertEquals("Demo 7.4.0 A power supply",
        info.getName() + " " + info.getFesaVersion() + " " + info.getDescription());

    // Both exports went to Integration only, so the production listing is empty rather than
    // failing.
    manager.setReleaseDatabase("PRO_GSI");
    assertTrue(manager.listFESADesignsInDB(document(DESIGN)).isEmpty());
  }

  @Test
  public void refusesADesignStoredAtTheSameVersion() throws Exception {
    manager.export(document(DESIGN), "x86_64");
    edit(DESIGN, "A power supply", "Changed");
    try {
      // Same version 1.0.0 with a changed description, so the store must refuse it.
      manager.export(document(DESIGN), "x86_64");
      fail("exported twice at 1.0.0");
    } catch (FesaException e) {
      // Walks the cause chain to its end, because the refusal message is expected on the innermost
      // exception, not on the FesaException wrapping it.
      Throwable cause = e;
      while (cause.getCause() != null) {
        cause = cause.getCause();
      }
      assertTrue(cause.getMessage(),
          cause.getMessage().contains("Demo (1.0.0) is already in the database (Integration)"));
    }
    File stored = new File(store, "INT_GSI/equipment-model/Demo/1.0.0.xml");
    // The refused export left the first stored copy, with its original description, in place.
    assertTrue("the stored design is kept", FileUtils.readFile(stored).contains("A power supply"));
  }

  @Test
  public void exportsTheDependenciesOnceAndTheInstanceOfEachFec() throws Exception {
    File fec01 = workspace.file("Demo_DU/src/test/fec01/DeviceData_Demo_DU.instance");
    File fec02 = workspace.file("Demo_DU/src/test/fec02/DeviceData_Demo_DU.instance");
    fec02.getParentFile().mkdirs();
    // Clones the fec01 instance into a second FEC folder, with every occurrence of fec01 in its
    // text renamed to fec02.
    FileUtils.writeFile(fec02, FileUtils.readFile(fec01).replace("fec01", "fec02"));
    ReleaseManager releases = ServiceLocator.getService(ReleaseManager.class);
    List<ReleaseEnvironment> environments = releases.getReleaseEnvironments();
    FesaDocument deployUnit = document("Demo_DU/src/Demo_DU.deploy");
    try {
      // The first export goes to Development under environment 0, the environment the finally
      // block restores.
      manager.setReleaseDatabase("DEV_GSI");
      assertTrue(releases.exportAllToDatabase(deployUnit, "fec01"));
      // what is stored in Development is exported again in Integration
      releases.setCurrentReleaseEnvironment(environments.get(1));
      manager.setReleaseDatabase("INT_GSI");
      // Only possible because the class and deploy unit stored in Development are exported again
      // into Integration.
      assertTrue(releases.exportAllToDatabase(deployUnit, "fec02"));
      assertTrue(new File(store, "INT_GSI/deploy-unit/Demo_DU/1.0.0.xml").isFile());
      // the next FEC: its instance and the class changed since, not the deploy unit stored at its version
      edit(DESIGN, "<version>1.0.0</version>", "<version>1.1.0</version>");
      // Exporting fec01 a second time succeeds although the deploy unit 1.0.0 is already stored,
      // and it adds class 1.1.0 and fec01's instance unit.
      assertTrue(releases.exportAllToDatabase(deployUnit, "fec01"));
      assertTrue(new File(store, "INT_GSI/equipment-model/Demo/1.1.0.xml").isFile());
      assertTrue(new File(store, "INT_GSI/instance-unit/Demo_DU_M.fec01.xml").isFile());
    } finally {
      // Restores the first environment even when an assertion fails, so later tests do not run
      // under Integration.
      releases.setCurrentReleaseEnvironment(environments.get(0));
    }
  }

  @Test
  public void listsTheDevicesOfAnExportedInstance() throws Exception {
    // The deploy unit is exported before the instance that refers to it.
    manager.export(document("Demo_DU/src/Demo_DU.deploy"), "x86_64");
    FesaDocument instance = document("Demo_DU/src/test/fec01/DeviceData_Demo_DU.instance");
    manager.export(instance);

    StringWriter log = new StringWriter();
    // The %m%n layout writes one message per line, so each device row can be matched on its own.
    WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), log);
    Logger.getLogger(LabDataBaseManager.class).addAppender(appender);
    try {
      manager.listFESADeviceInformationInDB(instance.<InstantiationClass>read());
    } finally {
      // Removed in finally so the shared logger does not keep writing into this test's
      // StringWriter.
      Logger.getLogger(LabDataBaseManager.class).removeAppender(appender);
    }
    for (String device : new String[] {"PS01", "PS02"}) {
      // Expects, for each device, its name, a bracketed numeric ID, then the FEC, server, class
      // with its spaced version and further columns, separated by pipes; find() is used because
      // the log holds other lines too.
      Pattern line = Pattern.compile(device + " +\\[\\d+ *\\]: fec01 +\\| Demo_DU_M\\.fec01 +\\| Demo +"
          + "\\( 1\\.0 \\.0 \\)\\| SIS18 +\\| SIS18_RING +\\| SIS18 ");
      assertTrue(log.toString(), line.matcher(log.toString()).find());
    }
  }
}
