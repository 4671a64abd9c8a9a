/*
 * Exercises LabDataBaseManager against the Development database (DEV_GSI).
 * FesaDataManagementClient writes into a per-test store folder named by STORE_PROPERTY, so each
 * assertion reads files under <store>/<database>/<kind>/. The tests export the Demo class, deploy
 * unit and instance, and check that device IDs are written back into the workspace instance. They
 * also cover subsets exported in place of their class, the refusal of DEV versions, the listing,
 * extraction and removal of instantiation units, and a Production unit that survives removal.
 */
package cern.fesa.control.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cern.configdb.fesa.client.FesaDataManagementClient;
import cern.fesa.control.instantiation.InstantiationDefinition;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.test.TestWorkspace;
import cern.fesa.utils.file.FileUtils;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.w3c.dom.Element;

public class LabDataBaseManagerTest {

  private static final String DESIGN = "Demo/src/Demo.design";
  private static final String DEPLOY_UNIT = "Demo_DU/src/Demo_DU.deploy";
  private static final String INSTANCE = "Demo_DU/src/test/fec01/DeviceData_Demo_DU.instance";
  /**
   * Instance units are stored under the server name Demo_DU_M.fec01, not under the instance file
   * name.
   */
  private static final String STORED_INSTANCE = "DEV_GSI/instance-unit/Demo_DU_M.fec01.xml";

  @Rule
  public TestWorkspace workspace = new TestWorkspace();

  private LabDataBaseManager manager;
  private File store;

  @Before
  public void setUp() throws Exception {
    store = workspace.newFolder("store");
    System.setProperty(FesaDataManagementClient.STORE_PROPERTY, store.getPath());
    manager = (LabDataBaseManager) ServiceLocator.getService(DataBaseManager.class);
    // Each test starts in DEV_GSI; keepsProductionInstantiationUnits switches to PRO_GSI, which
    // tearDown undoes.
    manager.setReleaseDatabase("DEV_GSI");
  }

  @After
  public void tearDown() {
    manager.setReleaseDatabase("DEV_GSI");
    System.clearProperty(FesaDataManagementClient.STORE_PROPERTY);
  }

  private FesaDocument document(String path) {
    return new FesaDocument(workspace.file(path));
  }

  /**
   * Maps a store-relative path such as DEV_GSI/deploy-unit/Demo_DU/1.0.0.xml onto the per-test
   * store.
   */
  private File stored(String path) {
    return new File(store, path);
  }

  /** Replaces text in a workspace file. */
  private void edit(String path, String regex, String replacement) throws Exception {
    FileUtils.writeFile(workspace.file(path), FileUtils.readFile(workspace.file(path)).replaceAll(regex, replacement));
  }

  /**
   * Device IDs in document order; DOM getAttribute returns an empty string for a device without an
   * ID, so missing IDs show up as "".
   */
  private List<String> deviceIds(FesaDocument instance) throws FesaException {
    List<String> ids = new ArrayList<String>();
    for (Element device : instance.<InstantiationClass>read().getAllDeviceElements()) {
      ids.add(device.getAttribute("ID"));
    }
    return ids;
  }

  @Test
  public void exportsClassDeployUnitAndInstanceAndWritesTheDeviceIdsBack() throws Exception {
    // Without subsets the class is exported under its own name Demo, which the next lines look
    // for.
    edit(DESIGN, "(?s)<subset-interfaces>.*</subset-interfaces>", "");
    assertTrue(manager.export(document(DESIGN), "x86_64"));
    assertTrue(FileUtils.readFile(stored("DEV_GSI/equipment-model/Demo/1.0.0.xml")).contains("evaluated-value=\"32\""));
    assertTrue(manager.export(document(DEPLOY_UNIT), "x86_64"));
    assertTrue(stored("DEV_GSI/deploy-unit/Demo_DU/1.0.0.xml").exists());

    FesaDocument instance = document(INSTANCE);
    assertTrue(manager.export(instance));
    List<String> ids = deviceIds(instance);
    // Dropping empty strings and duplicates still leaves 3, so each of the three devices received
    // its own ID on export.
    assertEquals(3, ids.stream().filter(id -> !id.isEmpty()).distinct().count());
    // The same IDs, in the same order, are in the stored unit, so the IDs in the workspace file
    // came back from the store.
    assertEquals(ids, deviceIds(new FesaDocument(stored(STORED_INSTANCE))));

    LabDataBaseManager.removeDeviceInstanceIDs(instance);
    // removeDeviceInstanceIDs is static and strips every ID attribute from the file, not just from
    // the object.
    assertFalse(FileUtils.readFile(instance).contains("ID="));
  }

  @Test
  public void exportsTheSubsetsOfAClassThatDefinesThem() throws Exception {
    assertTrue(manager.export(document(DESIGN), "x86_64"));
    assertTrue(stored("DEV_GSI/equipment-model/DemoReadOnly/1.0.0.xml").exists());
    // With subsets defined, the class is stored only as its subsets, such as DemoReadOnly, and no
    // Demo folder is created.
    assertFalse("the subsets are exported in place of the class", stored("DEV_GSI/equipment-model/Demo").exists());

    // Adds a second subset, DemoSettings, that refers only to the Current property.
    edit(DESIGN, "</subset-interfaces>",
        "<subset name=\"DemoSettings\"><property-ref property-name-ref=\"Current\"/></subset></subset-interfaces>");
    FesaDocument instance = document(INSTANCE);
    assertTrue(manager.export(instance));
    // Exporting the instance also writes one .instancesubset file per subset into the FEC's subset
    // folder.
    assertTrue(workspace.file("Demo_DU/src/test/fec01/subset/DemoReadOnly.instancesubset").exists());
    // every subset is stored under the instance's own server: one ID per device, the same in the store
    List<String> ids = deviceIds(instance);
    assertEquals(3, ids.stream().filter(id -> !id.isEmpty()).distinct().count());
    assertEquals(ids, deviceIds(new FesaDocument(stored(STORED_INSTANCE))));
  }

  @Test
  public void exportsEachSubsetAsItsOwnKindWhenAnotherCannotBeRead() throws Exception {
    FesaDocument instance = document(INSTANCE);
    File subset = workspace.newFolder("subset");
    FileUtils.writeFile(new File(subset, "Demo.instancesubset"), FileUtils.readFile(instance));
    // Gone.deploysubset does not exist, yet the whole call still succeeds and the readable
    // Demo.instancesubset is stored.
    assertTrue(manager.exportAllSubsets(instance, List.of(new FesaDocument(subset, "Gone.deploysubset"),
        new FesaDocument(subset, "Demo.instancesubset")), "x86_64"));
    // The stored unit carries the IDs read from the instance copied into Demo.instancesubset.
    assertEquals(deviceIds(instance), deviceIds(new FesaDocument(stored(STORED_INSTANCE))));
  }

  @Test
  public void refusesDevVersions() throws Exception {
    edit(DESIGN, "<version>1.0.0</version>", "<version>DEV</version>");
    try {
      manager.export(document(DESIGN), "x86_64");
      fail();
    } catch (FesaException e) {
      assertTrue(e.getMessage().contains("DEV"));
    }
    // The refusal comes before any write, so not even the database folder exists.
    assertFalse(stored("DEV_GSI").exists());
  }

  @Test
  public void extractsTheStoredInstantiationUnitsOfADeployUnit() throws Exception {
    edit(DESIGN, "(?s)<subset-interfaces>.*</subset-interfaces>", "");
    // Only the instance is exported here, then read back as instantiation definitions of its
    // deploy unit.
    manager.export(document(INSTANCE));
    // An unknown deploy unit yields an empty list rather than an exception.
    assertTrue(manager.getInstantiationDefinitions("Other_DU").isEmpty());
    List<InstantiationDefinition> definitions = manager.getInstantiationDefinitions("Demo_DU");
    assertEquals(1, definitions.size());
    InstantiationDefinition definition = definitions.get(0);
    assertEquals("fec01 Demo_DU_M.fec01 1.0.0",
        definition.getFecName() + " " + definition.getServerName() + " " + definition.getVersion());
    assertTrue(definition.getFecConfig().contains("<timing fec=\"fec01\"/>"));

    // Writes the stored unit into the folder under the instance file name
    // DeviceData_Demo_DU.instance, with content identical to the stored copy.
    FesaDocument extracted = manager.extractInstantiation(definition, workspace.newFolder("fec"));
    assertEquals("DeviceData_Demo_DU.instance", extracted.getName());
    assertEquals(FileUtils.readFile(stored(STORED_INSTANCE)), FileUtils.readFile(extracted));

    manager.removeInstantiationUnit("Demo_DU_M.fec01");
    try {
      // After removal the same definition can no longer be extracted, and the error names the
      // Development database.
      manager.extractInstantiation(definition, extracted.getParentFile());
      fail();
    } catch (FesaException e) {
      assertTrue(e.getMessage().contains("not in the Development database"));
    }
  }

  @Test
  public void keepsProductionInstantiationUnits() throws Exception {
    edit(DESIGN, "(?s)<subset-interfaces>.*</subset-interfaces>", "");
    manager.setReleaseDatabase("PRO_GSI");
    manager.export(document(INSTANCE));
    // Removal in PRO_GSI leaves the stored instance unit in place.
    manager.removeInstantiationUnit("Demo_DU_M.fec01");
    assertTrue(stored("PRO_GSI/instance-unit/Demo_DU_M.fec01.xml").exists());
  }
}
