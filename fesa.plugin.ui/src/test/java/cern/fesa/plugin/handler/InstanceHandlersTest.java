/*
 * Runs the instance commands of the FESA menu on the Demo_DU instance file: renaming the global
 * device, filling in timing data, promoting it to the deploy unit's FESA version and opening a
 * shell in the FEC folder. Each test imports fresh projects, then checks the text of the instance
 * or deploy unit and the log. The tests that change shared settings (a system property, a timing
 * file on an absolute path, the terminal command) keep the old value first and put it back in
 * finally.
 */
package cern.fesa.plugin.handler;

import static cern.fesa.plugin.test.TestFiles.DEPLOY_UNIT;
import static cern.fesa.plugin.test.TestFiles.FEC;
import static cern.fesa.plugin.test.TestFiles.INSTANCE;
import static cern.fesa.plugin.test.TestUtils.execute;
import static cern.fesa.plugin.test.TestUtils.file;
import static org.junit.Assert.assertTrue;

import cern.fesa.control.configuration.ConfigurationManager;
import cern.fesa.plugin.test.LogCapture;
import cern.fesa.plugin.test.TestFiles;
import cern.fesa.plugin.test.TestUtils;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Instance updates, promotion and shell from the FESA menu. */
public class InstanceHandlersTest {

  private static final String COMMANDS = "cern.fesa.plugin.commands.";

  @Rule
  public LogCapture log = new LogCapture();

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Before
  public void setUp() throws Exception {
    TestUtils.importProjects("Demo", "Demo_DU");
  }

  @Test
  public void globalDeviceNamesFollowClassAndFec() throws Exception {
    // Renames the global instance to Old so that the command has something to update.
    TestFiles.edit(INSTANCE, "DemoGlobal.fec01", "Old");
    execute(COMMANDS + "updateGlobalDeviceName", null, file(INSTANCE));
    assertTrue(TestFiles.text(INSTANCE).contains("<global-instance name=\"DemoGlobal.fec01\""));
    assertTrue(log.contains("Global device Old: name Old updated to DemoGlobal.fec01"));

    // The second run finds the name already correct and changes nothing.
    execute(COMMANDS + "updateGlobalDeviceName", null, file(INSTANCE));
    assertTrue(log.contains("No update of global device name necessary. Nothing done."));
  }

  @Test
  public void timingOfTheDevicesFromTheControlsDatabase() throws Exception {
    Path timing = Paths.get("/common/usr/timing/groupsAndEvents/TimingConfigurationWR_V1.xml");
    // The timing file lies outside the test folders; its content, or null when absent, is kept so
    // that finally can restore or delete it.
    byte[] previous = Files.exists(timing) ? Files.readAllBytes(timing) : null;
    // setProperty returns the previous value, which finally puts back; the controls database
    // setting points to the temporary folder meanwhile.
    String controlsDatabase = System.setProperty("fesa.controlsdb", folder.getRoot().getPath());
    // Loading the JDBC driver class registers it with DriverManager.
    Class.forName("oracle.jdbc.OracleDriver");
    // Development reads the integration database
    try (Connection connection = DriverManager.getConnection("jdbc:oracle:thin:@AccDbT", "CONTROLSREAD", "");
        PreparedStatement insert = connection.prepareStatement("insert into "
            + "CONTROLS.DEVICE_TIMING_CONFIGURATION_V (DEVICE_NAME, ACCELERATOR_NAME, ACCELERATOR_ZONE_NAME, "
            + "TIMING_GROUP) values (?, ?, ?, ?)")) {
      // Bound in column order: device, accelerator, zone and timing group.
      String[] values = {"PS01", "SIS18", "SIS18_EXTR", "SIS18_EXTR"};
      for (int i = 0; i < values.length; i++) {
        insert.setString(i + 1, values[i]);
      }
      insert.executeUpdate();
      Files.createDirectories(timing.getParent());
      // Gives the domain SIS18_EXTR of SIS18 the code 310; the command writes the domain as
      // name#code, SIS18_EXTR#310.
      Files.write(timing, ("<timing-configuration><accelerator name=\"SIS18\"><timingDomain name=\"SIS18_EXTR\""
          + " code=\"310\"/></accelerator></timing-configuration>").getBytes(StandardCharsets.UTF_8));
      // Inside try, so the property and timing file are restored even if the command fails.
      execute(COMMANDS + "updateTimingInformation", null, file(INSTANCE));
    } finally {
      System.setProperty("fesa.controlsdb", controlsDatabase);
      if (previous != null) {
        Files.write(timing, previous);
      } else {
        Files.deleteIfExists(timing);
      }
    }
    String instance = TestFiles.text(INSTANCE);
    assertTrue(instance.contains("<acceleratorZone value=\"SIS18_EXTR\"/>"));
    assertTrue(instance.contains("<timingDomain value=\"SIS18_EXTR#310\"/>"));
    // PS02 is not in the database: its values stay
    assertTrue(instance.contains("<acceleratorZone value=\"SIS18_RING\"/>"));
    assertTrue(log.contains("Device PS01: accelerator zone SIS18_RING updated to SIS18_EXTR"));
  }

  @Test
  public void promotionToTheFesaVersionOfTheDeployUnit() throws Exception {
    // An older FESA version in the instance, for the promotion to raise to the deploy unit's
    // 7.4.0.
    TestFiles.edit(INSTANCE, "<fesa-version>7.4.0", "<fesa-version>7.3.0");
    execute(COMMANDS + "promoteInstances", null, file(INSTANCE));
    assertTrue(TestFiles.text(INSTANCE).contains("<fesa-version>7.4.0</fesa-version>"));
    assertTrue(TestFiles.text(DEPLOY_UNIT).contains("<fesa-version>7.4.0</fesa-version>"));
    assertTrue(log.contains("fec01: DeviceData_Demo_DU.instance is promoted"));
  }

  @Test
  public void shellInTheInstanceFolder() throws Exception {
    ConfigurationManager configuration = ServiceLocator.getService(ConfigurationManager.class);
    String command = configuration.getInstanceTerminalCommand();
    // touch creates the mark in the shell's working directory, so its existence shows the shell
    // ran in the FEC folder.
    File mark = new File(file(FEC).getLocation().toFile(), "shell-was-here");
    try {
      // the lab's command with the FEC appended (root@fec01), after a command that shows where the shell runs;
      // then a command without root@
      for (String shell : new String[] {"touch shell-was-here; exit; ssh root@", "touch shell-was-here; exit"}) {
        // Deleted first so that a mark left by the previous command does not count.
        mark.delete();
        configuration.setInstanceTerminalCommand(shell);
        execute(COMMANDS + "openShell", null, file(INSTANCE));
        // exit ends the shell before the ssh part can run.
        TestUtils.waitFor("the shell in the FEC folder", mark::exists);
      }
    } finally {
      // Puts back the configured command for the tests that follow.
      configuration.setInstanceTerminalCommand(command);
    }
    // The logged command shows fec01 appended after root@, followed by '; exec bash'.
    assertTrue(log.contains("Trying to run command touch shell-was-here; exit; ssh root@fec01; exec bash"));
  }
}
