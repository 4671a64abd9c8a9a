/*
 * Checks that LabDataBaseManager builds a device's timing update from two sources: a database row
 * gives accelerator and zone, and a timing configuration XML file gives the code of the timing
 * group. setUp selects the release database the test treats as production, sets fesa.controlsdb to
 * a temporary folder and writes the XML at a fixed path, saving any earlier content. tearDown
 * undoes all three.
 */
package cern.fesa.control.database;

import static org.junit.Assert.assertEquals;

import cern.fesa.control.database.LabDataBaseManager.DeviceConfiguration;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The timing update of a device: accelerator and zone from the controls database (its stand-in), the timing
 * group's code from the timing configuration file.
 */
public class DeviceConfigurationUpdateTest {

  /**
   * A fixed absolute path outside the temporary folder, so its earlier content must be saved and
   * restored.
   */
  private static final Path TIMING_FILE =
      Paths.get("/common/usr/timing/groupsAndEvents/TimingConfigurationWR_V1.xml");

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private final LabDataBaseManager manager = new LabDataBaseManager();
  private byte[] previousTimingFile;

  @Before
  public void setUp() throws Exception {
    manager.setReleaseDatabase("PRO_GSI");
    System.setProperty("fesa.controlsdb", folder.getRoot().getPath());
    // Read before the write below, or an existing file would be lost; null means there was none,
    // so tearDown deletes instead.
    if (Files.exists(TIMING_FILE)) {
      previousTimingFile = Files.readAllBytes(TIMING_FILE);
    }
    Files.createDirectories(TIMING_FILE.getParent());
    // Two timing domains of SIS18, so the code found shows which zone row was read: 300 for
    // SIS18_RING, 310 for SIS18_EXTRACTION.
    Files.write(TIMING_FILE, ("<timing-configuration><accelerator name=\"SIS18\">"
        + "<timingDomain name=\"SIS18_EXTRACTION\" code=\"310\"/><timingDomain name=\"SIS18_RING\" code=\"300\"/>"
        + "</accelerator></timing-configuration>").getBytes(StandardCharsets.UTF_8));
  }

  @After
  public void tearDown() throws Exception {
    manager.setReleaseDatabase("DEV_GSI");
    System.clearProperty("fesa.controlsdb");
    if (previousTimingFile != null) {
      Files.write(TIMING_FILE, previousTimingFile);
    } else {
      Files.delete(TIMING_FILE);
    }
  }

  @Test
  public void readsAcceleratorZoneAndTimingGroupWithItsCode() throws Exception {
    // production reads AccDbP; a row in the integration database AccDbT must not be seen
    insert("jdbc:oracle:thin:@AccDbT", "SIS18_EXTRACTION");
    insert("jdbc:oracle:thin:@AccDbP", "SIS18_RING");

    // the device name matches regardless of case
    DeviceConfiguration configuration = manager.getDeviceConfigurationUpdate("gs01dev1");

    assertEquals("SIS18", configuration.getAccelerator());
    assertEquals("SIS18_RING", configuration.getAcceleratorZone());
    // Zone name, '#', then its code from the file: SIS18_RING and 300.
    assertEquals("SIS18_RING#300", configuration.getTimingConfiguration());

    // the lookup's session is closed: only this one is open
    try (Connection connection = DriverManager.getConnection("jdbc:oracle:thin:@AccDbP", "CONTROLSREAD", "");
        ResultSet sessions = connection.createStatement().executeQuery("select count(*) from INFORMATION_SCHEMA.SESSIONS")) {
      sessions.next();
      assertEquals(1, sessions.getInt(1));
    }
  }

  /**
   * Stores the device as GS01DEV1 and uses the zone as timing group too, so the group names one of
   * the timing domains written in setUp.
   */
  private static void insert(String url, String zone) throws Exception {
    try (Connection connection = DriverManager.getConnection(url, "CONTROLSREAD", "");
        PreparedStatement insert = connection.prepareStatement(
            "insert into CONTROLS.DEVICE_TIMING_CONFIGURATION_V (DEVICE_NAME, ACCELERATOR_NAME, "
                + "ACCELERATOR_ZONE_NAME, TIMING_GROUP) values (?, ?, ?, ?)")) {
      insert.setString(1, "GS01DEV1");
      insert.setString(2, "SIS18");
      insert.setString(3, zone);
      insert.setString(4, zone);
      insert.executeUpdate();
    }
  }
}
