/*
 * Exercises the default synchronizer, which derives files from the sample design, deploy-unit and
 * instance documents of a TestWorkspace: subset documents, HTML and text documentation, a mock
 * instance, start scripts and build code. Each test may first rewrite a sample, then calls one
 * synchronize method and checks both the returned location and the generated content. Tests that
 * change global state, namely the factory's reload flag or the current release environment,
 * restore it in a finally block so later tests still see the defaults.
 */
package cern.fesa.control.synchronization;

import static cern.fesa.test.SchemaAssert.assertValid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cern.fesa.control.release.ReleaseManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.test.TestWorkspace;
import cern.fesa.utils.file.FileUtils;
import cern.fesa.utils.service.ServiceLocator;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;

public class SynchronizerTest {

  @Rule
  public TestWorkspace workspace = new TestWorkspace();

  /**
   * Taken from the factory singleton once per test instance; the factory test expects exactly this
   * object back for version 7.4.0, so it must be the cached one.
   */
  private final Synchronizer synchronizer = SynchronizerFactory.getInstance().getDefaultSynchronizer();

  /**
   * Resolves the path against the workspace rule, so every test reads and writes inside its own
   * workspace.
   */
  private FesaDocument doc(String path) {
    return new FesaDocument(workspace.file(path));
  }

  @Test
  public void factoryCachesPerSupportedVersionUnlessForcedToReload() throws Exception {
    SynchronizerFactory factory = SynchronizerFactory.getInstance();
    // An unsupported version is expected to throw, with a message that names the version.
    try {
      factory.getSynchronizer(new Version(1, 0, 0));
      fail("unsupported FESA version accepted");
    } catch (FesaException e) {
      assertTrue(e.getMessage().contains("1.0.0"));
    }
    assertSame(synchronizer, factory.getSynchronizer(new Version(7, 4, 0)));
    // With force reload on, the lookup is expected to build a new synchronizer instead of
    // returning the cached one. The flag lives on the singleton, so it is reset in finally, or
    // later tests would stop getting cached instances.
    factory.setForceReload(true);
    try {
      assertFalse(synchronizer == factory.getSynchronizer(new Version(7, 4, 0)));
    } finally {
      factory.setForceReload(false);
    }
  }

  @Test
  public void classSubsetHoldsOnlyWhatItsPropertiesUse() throws Exception {
    // For a design, subsets are written into a subset folder beside src in the class project, and
    // that folder is what is returned.
    File folder = synchronizer.synchronizeSubsets(doc("Demo/src/Demo.design"));
    assertEquals(workspace.file("Demo/subset"), folder);
    FesaDocument subset = new FesaDocument(new File(folder, "DemoReadOnly.subset"));
    assertValid(subset);
    DesignClass design = subset.read();
    assertEquals("DemoReadOnly", design.getName());
    // The subset is expected to keep only the one property and the one action named for it and a
    // single data field. Scheduling units and the subset-interfaces block itself are stripped.
    assertEquals("[Acquisition]", design.getPropertyNames().toString());
    assertEquals("[GetAcquisition]", design.getActionNames().toString());
    assertEquals(1, design.getNodes("/equipment-model/data//field").size());
    assertTrue(design.getNodes("/equipment-model/scheduling-units | //subset-interfaces").isEmpty());
  }

  @Test
  public void deployUnitAndInstanceSubsetsUseTheSubsetClass() throws Exception {
    // Deploy-unit subsets go into the deploy-unit project's own subset folder and refer to the
    // subset class by name, not to Demo.
    assertEquals(workspace.file("Demo_DU/subset"),
        synchronizer.synchronizeSubsets(doc("Demo_DU/src/Demo_DU.deploy")));
    File deploySubset = workspace.file("Demo_DU/subset/DemoReadOnly.deploysubset");
    assertValid(deploySubset);
    assertTrue(FileUtils.readFile(deploySubset).contains("<class name=\"DemoReadOnly\" version=\"1.0.0\"/>"));

    File fec = workspace.file("Demo_DU/src/test/fec01");
    // Instance subsets land in a subset folder inside the instance's FEC folder, not in the
    // project root.
    assertEquals(new File(fec, "subset"),
        synchronizer.synchronizeSubsets(doc("Demo_DU/src/test/fec01/DeviceData_Demo_DU.instance")));
    File instanceSubset = new File(fec, "subset/DemoReadOnly.instancesubset");
    assertValid(instanceSubset);
    InstantiationClass instance = new FesaDocument(instanceSubset).read();
    // Both devices of the sample carry over under the subset class name, and the FEC name is kept.
    assertEquals(2, instance.getDeviceInstanceElements("DemoReadOnly").size());
    assertEquals("fec01", instance.getFecName());
  }

  @Test
  public void deployUnitSubsetsOfEachClass() throws Exception {
    // A second class is made by renaming every Demo in the first design. The deploy unit then gets
    // a class entry for it just before its closing classes tag, so one deploy subset per class is
    // expected.
    File design = workspace.file("Demo2/src/Demo2.design");
    design.getParentFile().mkdirs();
    FileUtils.writeFile(design, FileUtils.readFile(workspace.file("Demo/src/Demo.design")).replace("Demo", "Demo2"));
    File deployUnit = workspace.file("Demo_DU/src/Demo_DU.deploy");
    FileUtils.writeFile(deployUnit,
        FileUtils.readFile(deployUnit).replace("</classes>", "<class name=\"Demo2\" version=\"1.0.0\"/></classes>"));
    String[] subsets = synchronizer.synchronizeSubsets(new FesaDocument(deployUnit)).list();
    // File.list gives no fixed order, so the names are sorted before they are compared.
    Arrays.sort(subsets);
    assertEquals("[Demo2ReadOnly.deploysubset, DemoReadOnly.deploysubset]", Arrays.toString(subsets));
  }

  @Test
  public void noSubsetsGiveNull() throws Exception {
    File design = workspace.file("Demo/src/Demo.design");
    String xml = FileUtils.readFile(design);
    // Cuts the subset-interfaces element out of the design, from its opening tag through the end
    // of its closing tag.
    FileUtils.writeFile(design, xml.substring(0, xml.indexOf("<subset-interfaces>"))
        + xml.substring(xml.indexOf("</subset-interfaces>") + "</subset-interfaces>".length()));
    // With no subset interfaces, the result is null and no subset folder is created at all.
    assertNull(synchronizer.synchronizeSubsets(new FesaDocument(design)));
    assertFalse(workspace.file("Demo/subset").exists());
  }

  @Test
  public void documentationDescribesTheContent() throws Exception {
    // The HTML page goes to the class project's docs folder and is named after the design.
    File html = synchronizer.synchronizeHTMLDocumentation(doc("Demo/src/Demo.design"));
    assertEquals(workspace.file("Demo/docs/Demo.html"), html);
    String page = FileUtils.readFile(html);
    // Rows are flat td sequences. A property row gives name, scope and kind, then its items with
    // type and direction, then its actions. A field row shows an array type with its dimension
    // constant.
    assertTrue(page, page.contains("<td>Acquisition</td><td>device</td><td>acquisition-property</td>"
        + "<td>voltage (float, OUT)</td><td>get GetAcquisition</td>"));
    assertTrue(page,
        page.contains("<td>samples</td><td>device</td><td>acquisition</td><td>int32_t[SAMPLES]</td>"));

    // For an instance, the text file is named after the deploy unit's executable with the FEC
    // appended, and it is placed in the deploy-unit project's docs folder.
    File text = synchronizer.synchronizeDocumentation(doc("Demo_DU/src/test/fec01/DeviceData_Demo_DU.instance"));
    assertEquals(workspace.file("Demo_DU/docs/Demo_DU_M.fec01.txt"), text);
    assertTrue(FileUtils.readFile(text).contains("PS02              Demo   device  accelerator=SIS18, "
        + "acceleratorZone=SIS18_RING, timingDomain=SIS18, configuration/address=2"));
  }

  @Test
  public void mockInstanceRenamesDevicesAndDropsIds() throws Exception {
    File original = workspace.file("Demo_DU/src/test/fec01/DeviceData_Demo_DU.instance");
    // Gives the first device an ID attribute so that the test can check the mock drops it.
    FileUtils.writeFile(original,
        FileUtils.readFile(original).replace("name=\"PS01\"", "name=\"PS01\" ID=\"17\""));
    // The mock is written beside the original with a _mock suffix. Its devices get the same suffix
    // and every ID attribute is removed.
    FesaDocument mock = synchronizer.synchronizeMockInstance(new FesaDocument(original));
    assertEquals(workspace.file("Demo_DU/src/test/fec01/DeviceData_Demo_DU_mock.instance"), mock);
    assertValid(mock);
    InstantiationClass instance = mock.read();
    assertEquals("PS01_mock", instance.getDeviceInstanceElements("Demo").get(0).getAttribute("name"));
    assertTrue(instance.getNodes("//@ID").isEmpty());
  }

  @Test(expected = FesaException.class)
  public void mockInstanceNeedsAnInstance() throws Exception {
    // A design is not an instance, so this call is expected to throw.
    synchronizer.synchronizeMockInstance(doc("Demo/src/Demo.design"));
  }

  @Test
  public void runScriptFollowsTheReleaseEnvironment() throws Exception {
    ReleaseManager releases = ServiceLocator.getService(ReleaseManager.class);
    FesaDocument deployUnit = doc("Demo_DU/src/Demo_DU.deploy");
    // The script is derived from the deploy unit but written into each FEC folder under src/test;
    // only fec01 exists here, so exactly one script is expected.
    List<File> scripts = synchronizer.synchronizeRunScript(deployUnit);
    File script = workspace.file("Demo_DU/src/test/fec01/startManually_Demo_DU_M.sh");
    assertEquals(Arrays.asList(script), scripts);
    String content = FileUtils.readFile(script);
    // The server-list export comes from the current release environment. Switching to the second
    // environment and synchronizing again is expected to rewrite the same script with that
    // environment's value.
    assertTrue(content, content.contains("export CMW_DIRECTORY_CLIENT_SERVERLIST=dev00a"));
    assertTrue(content, content.contains("exec ./Demo_DU_M -instance Demo_DU.instance"));
    try {
      releases.setCurrentReleaseEnvironment(releases.getReleaseEnvironments().get(1));
      synchronizer.synchronizeRunScript(deployUnit);
      assertTrue(FileUtils.readFile(script).contains("CMW_DIRECTORY_CLIENT_SERVERLIST=int00a"));
    } finally {
      // The current environment is global to the release manager service, so the first one is
      // restored even if an assertion fails.
      releases.setCurrentReleaseEnvironment(releases.getReleaseEnvironments().get(0));
    }
  }

  @Test
  public void codeBuildsWithMakeAndKeepsEditedSkeletons() throws Exception {
    File classProject = workspace.file("Demo");
    // The first run writes nine files for the design, among them action skeletons such as
    // GetCurrent.cpp and Measure.h.
    List<File> written = synchronizer.synchronizeCode(doc("Demo/src/Demo.design"));
    assertEquals(9, written.size());
    File edited = workspace.file("Demo/src/Demo/Server/GetCurrent.cpp");
    assertTrue(workspace.file("Demo/src/Demo/RealTime/Measure.h").isFile());
    // Replaces the placeholder body of a skeleton, to mark it as edited by hand.
    FileUtils.writeFile(edited,
        FileUtils.readFile(edited).replace("// the action's code", "int edited = 0; (void) edited;"));
    // A second run is expected to rewrite only the Makefile, so existing skeletons and the edit in
    // them survive.
    assertEquals(Arrays.asList(workspace.file("Demo/Makefile")),
        synchronizer.synchronizeCode(doc("Demo/src/Demo.design")));
    assertTrue(FileUtils.readFile(edited).contains("int edited"));

    // A dry run with -n only prints the commands. At least one compile line must add the class src
    // folder as an absolute include path, since the regex requires -I followed by a slash.
    assertTrue(make(classProject, "-n all CPU=x86_64").stream()
        .anyMatch(line -> line.matches("\\S*g\\+\\+.* -I/\\S+/Demo/src.*")));
    // A real parallel build must produce the static library under build/<CPU>.
    make(classProject, "all -j4 CPU=x86_64");
    assertTrue(workspace.file("Demo/build/x86_64/libDemo.a").isFile());

    File duProject = workspace.file("Demo_DU");
    synchronizer.synchronizeCode(doc("Demo_DU/src/Demo_DU.deploy"));
    // The deploy-unit Makefile reaches the class headers and library through relative ../Demo
    // paths. It therefore depends on the class project having been built just before.
    assertTrue(make(duProject, "-n all CPU=x86_64").contains(
        "g++ -O2 -Wall -I../Demo/src src/Demo_DU.cpp -o build/x86_64/Demo_DU_M -L../Demo/build/x86_64 -lDemo"));
    make(duProject, "all CPU=x86_64");
    assertTrue(workspace.file("Demo_DU/build/x86_64/Demo_DU_M").canExecute());
    // clean is expected to remove the whole build folder, not just its contents.
    make(duProject, "clean");
    assertFalse(workspace.file("Demo_DU/build").exists());
  }

  /**
   * Runs make in the given folder, with stderr merged into stdout so that a failure message
   * carries all output. Arguments are split on single spaces, so none may contain a space.
   */
  private static List<String> make(File folder, String arguments) throws Exception {
    Process process = new ProcessBuilder(("make " + arguments).split(" ")).directory(folder)
        .redirectErrorStream(true).start();
    List<String> output;
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(),
        StandardCharsets.UTF_8))) {
      // The output is read to its end before waitFor, so a process that fills the pipe buffer
      // cannot block the test.
      output = reader.lines().collect(Collectors.toList());
    }
    // Fails with the joined output as its message unless make exits with status 0.
    assertEquals(String.join("\n", output), 0, process.waitFor());
    return output;
  }
}
