package cern.configdb.fesa.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cern.configdb.fesa.FesaDataManagementService;
import cern.configdb.fesa.client.FesaDataManagementClient.DbEnvironment;
import cern.configdb.fesa.domain.InstantiationUnitDefinition;
import cern.fesa.test.TestWorkspace;
import cern.fesa.utils.file.FileUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

public class StoreDataManagementServiceTest {

  @Rule
  public TestWorkspace workspace = new TestWorkspace();

  @After
  public void tearDown() {
    System.clearProperty(FesaDataManagementClient.STORE_PROPERTY);
  }

  private static List<String> ids(String xml) {
    Matcher matcher = Pattern.compile("ID=\"(\\d+)\"").matcher(xml);
    List<String> ids = new ArrayList<String>();
    while (matcher.find()) {
      ids.add(matcher.group(1));
    }
    return ids;
  }

  @Test
  public void devicesKeepTheirIdsAndNewOnesGetUniqueIds() throws Exception {
    System.setProperty(FesaDataManagementClient.STORE_PROPERTY, workspace.newFolder("store").getPath());
    FesaDataManagementService database =
        FesaDataManagementClient.getInstance(DbEnvironment.DEV_GSI).getDataManagementService();
    String unit = FileUtils.readFile(workspace.file("Demo_DU/src/test/fec01/DeviceData_Demo_DU.instance"));
    database.insertInstantiationUnit(unit, "tester", "NORMAL");
    List<String> first = ids(database.extractInstantiationUnit("Demo_DU", "Demo_DU_M.fec01"));
    assertEquals(Arrays.asList("1", "2", "3"), first);

    String other = unit.replace("fec01", "fec02").replace("PS0", "QS0").replace("<device-instance name=\"QS02\">",
        "<device-instance name=\"QS02\" ID=\"7\">");
    database.insertInstantiationUnit(other, "tester", "NORMAL");
    assertEquals(Arrays.asList("8", "9", "7"), ids(database.extractInstantiationUnit("Demo_DU", "Demo_DU_M.fec02")));

    database.insertInstantiationUnit(unit, "tester", "NORMAL");
    assertEquals("a unit inserted again keeps its devices' IDs", first,
        ids(database.extractInstantiationUnit("Demo_DU", "Demo_DU_M.fec01")));

    assertNull(database.extractInstantiationUnit("Other_DU", "Demo_DU_M.fec01"));
    assertNull(database.extractInstantiationUnit(new InstantiationUnitDefinition("Demo_DU", "fec01", "Demo_DU_M.fec01", "2.0.0")));
    assertEquals(2, database.getInstantiationUnitDefinitions("Demo_DU").size());
    database.removeInstantiationUnit("Demo_DU_M.fec01");
    assertNull(database.extractInstantiationUnit("Demo_DU", "Demo_DU_M.fec01"));
    assertEquals("fec02", database.getInstantiationUnitDefinitions("Demo_DU").get(0).getFecName());
    assertNull(FesaDataManagementClient.getInstance(DbEnvironment.INT_GSI).getDataManagementService()
        .extractInstantiationUnit("Demo_DU", "Demo_DU_M.fec02"));
  }
}
