/*
 * Runs the navigator launch commands on the sample Demo and Demo_DU projects. It checks their
 * effects through three things: the log lines captured by the LogCapture rule, the files written
 * in the FEC folder, and the open editors. Both projects are reimported before each test, so
 * nothing written by an earlier test remains. Each execute call waits for the FESA jobs it
 * schedules, so the log is complete before the assertions read it.
 */
package cern.fesa.plugin.handler;

import static cern.fesa.plugin.test.TestFiles.DEPLOY_UNIT;
import static cern.fesa.plugin.test.TestFiles.DESIGN;
import static cern.fesa.plugin.test.TestFiles.FEC;
import static cern.fesa.plugin.test.TestFiles.INSTANCE;
import static cern.fesa.plugin.test.TestUtils.execute;
import static cern.fesa.plugin.test.TestUtils.file;
import static cern.fesa.plugin.test.TestUtils.parameters;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cern.fesa.plugin.test.Dialogs;
import cern.fesa.plugin.test.LogCapture;
import cern.fesa.plugin.test.TestFiles;
import cern.fesa.plugin.test.TestUtils;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/** The FESA Explorer written and launched for an instance, a class or a deploy unit. */
public class NavigatorHandlersTest {

  private static final String COMMANDS = "cern.fesa.plugin.commands.navigator.";
  /**
   * The line counted by launches(). In the second test the class launch, the deploy-unit launch
   * and the parameter launch each log it, which is why three commands give a count of three.
   */
  private static final String LAUNCHED = "FESA Explorer launched for DeviceData_Demo_DU.instance";

  @Rule
  public LogCapture log = new LogCapture();

  @Before
  public void setUp() throws Exception {
    TestUtils.importProjects("Demo", "Demo_DU");
  }

  /**
   * Counts the matching lines rather than just finding one, so a launch logged twice would break
   * the equality checks.
   */
  private long launches() {
    return log.lines().stream().filter(line -> line.contains(LAUNCHED)).count();
  }

  @Test
  public void explorerOfAnInstance() throws Exception {
    execute(COMMANDS + "launch", null, file(INSTANCE));
    // the job asks whether the web server gets the explorer too: no
    assertEquals(1, Dialogs.closeMessageBoxes());
    assertTrue(TestFiles.text(FEC + "fex/index.html").contains("FESA Explorer Demo_DU_M.fec01"));
    // The zipped explorer is written into the fec01 folder beside the instance, under the deploy
    // unit's name.
    assertTrue(new File(file(FEC).getLocation().toFile(), "Demo_DU.fex.zip").isFile());
    assertEquals(1, launches());
    TestUtils.waitFor("the explorer in the browser",
        () -> TestUtils.editorTitles().contains("FESA Explorer Demo_DU_M.fec01"));
  }

  @Test
  public void explorerOfTheDefaultInstanceOfAClassOrDeployUnitOrOfALaunchParameter() throws Exception {
    execute(COMMANDS + "launchFromClass", null, file(DESIGN));
    Dialogs.closeMessageBoxes();
    execute(COMMANDS + "launchFromDeployUnit", null, file(DEPLOY_UNIT));
    Dialogs.closeMessageBoxes();
    execute(COMMANDS + "launchFromDeployUnit",
        parameters(COMMANDS + "launchFromDeployUnit.launch", "Demo/Demo_DU/DeviceData_Demo_DU.instance/fec01"));
    Dialogs.closeMessageBoxes();
    // The class launch and the deploy-unit launch both fall back to the default instance, while
    // the parameter names the instance and its FEC explicitly.
    assertEquals(3, launches());

    // Giving a project path instead of an instance path fails: an error is logged and the count
    // stays at three.
    execute(COMMANDS + "launchFromClass", parameters(COMMANDS + "launchFromClass.launch", "Demo/Demo_DU"));
    assertTrue(log.contains("Error launching FESA Explorer for Demo/Demo_DU"));
    assertEquals(3, launches());
  }
}
