/*
 * Drives InstantiationManager on the workspace's Demo_DU deploy unit. createFec makes
 * src/test/<fec> with a <fec>Timing.xml file, and createInstance writes a schema-valid instance,
 * built either from the deploy unit or from a base instance. promoteInstance rewrites an instance
 * in place to its deploy unit's current versions. Each result is read back through
 * InstantiationClass and checked field by field.
 */
package cern.fesa.control.instantiation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.test.SchemaAssert;
import cern.fesa.test.TestWorkspace;
import cern.fesa.utils.file.FileUtils;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.w3c.dom.Element;

public class InstantiationManagerTest {

  @Rule
  public TestWorkspace workspace = new TestWorkspace();

  /**
   * Holds no state across tests, as JUnit builds a new test object for each test method.
   */
  private final InstantiationManager manager = new InstantiationManager();

  private FesaDocument deployUnit() {
    return new FesaDocument(workspace.file("Demo_DU/src/Demo_DU.deploy"));
  }

  @Test
  public void createsFecAndNewInstance() throws Exception {
    // The timing text is written verbatim into fec02Timing.xml, a name derived from the FEC name.
    File fec = manager.createFec(deployUnit(), "fec02", "<timing fec=\"fec02\"/>");
    assertEquals(workspace.file("Demo_DU/src/test/fec02"), fec);
    assertEquals("<timing fec=\"fec02\"/>", FileUtils.readFile(new File(fec, "fec02Timing.xml")));

    // With a null base the instance is built from the deploy unit: server Demo_DU_M.fec02, global
    // instance DemoGlobal.fec02 and one Demo device.
    FesaDocument instance = manager.createInstance(deployUnit(), fec, "DeviceData_Demo_DU", null);
    assertEquals(new File(fec, "DeviceData_Demo_DU.instance"), instance);
    SchemaAssert.assertValid(instance);
    InstantiationClass entity = instance.read();
    assertEquals("Demo_DU", entity.getDeployUnitName());
    assertEquals("1.0.0", entity.getDeployUnitVersion().toString());
    assertEquals("fec02", entity.getFecName());
    assertEquals("Demo_DU_M.fec02", entity.getServerName());
    assertEquals("7.4.0", entity.getFesaVersion().toString());
    assertEquals("DemoGlobal.fec02", entity.getGlobalInstanceElements().get(0).getAttribute("name"));
    assertEquals(1, entity.getDeviceInstanceElements("Demo").size());
  }

  @Test
  public void createsInstanceFromBaseForAnotherFec() throws Exception {
    File base = workspace.file("Demo_DU/src/test/fec01/DeviceData_Demo_DU.instance");
    // Gives PS01 an ID in the base, to check below that IDs are not carried into the copy.
    FileUtils.writeFile(base, FileUtils.readFile(base).replace("name=\"PS01\"", "name=\"PS01\" ID=\"7\""));
    // A null timing configuration still yields the FEC folder used below.
    File fec = manager.createFec(deployUnit(), "fec02", null);

    // Copies the base's devices but renames the FEC, server and global instance from fec01 to
    // fec02.
    FesaDocument instance = manager.createInstance(deployUnit(), fec, "Clone", new FesaDocument(base));
    SchemaAssert.assertValid(instance);
    InstantiationClass entity = instance.read();
    assertEquals("fec02", entity.getFecName());
    assertEquals("Demo_DU_M.fec02", entity.getServerName());
    assertEquals("DemoGlobal.fec02", entity.getGlobalInstanceElements().get(0).getAttribute("name"));
    List<Element> devices = entity.getDeviceInstanceElements("Demo");
    assertEquals("PS01", devices.get(0).getAttribute("name"));
    assertEquals(2, devices.size());
    // The copied device lost its ID, so it does not share the base device's database identity.
    assertFalse(devices.get(0).hasAttribute("ID"));
  }

  @Test
  public void promotesInstanceToItsDeployUnitVersion() throws Exception {
    File du = workspace.file("Demo_DU/src/Demo_DU.deploy");
    // Moves the deploy unit to version 1.1.0 and replaces every 7.4.0 in its text with 7.5.0, so
    // both versions visibly change.
    FileUtils.writeFile(du, FileUtils.readFile(du).replace("<version>1.0.0", "<version>1.1.0")
        .replace("7.4.0", "7.5.0"));
    FesaDocument instance = new FesaDocument(workspace.file("Demo_DU/src/test/fec01/DeviceData_Demo_DU.instance"));

    manager.promoteInstance(instance);
    SchemaAssert.assertValid(instance);
    InstantiationClass entity = instance.read();
    assertEquals("1.1.0", entity.getDeployUnitVersion().toString());
    assertEquals("7.5.0", entity.getFesaVersion().toString());
    assertEquals("Demo_DU_M.fec01", entity.getServerName());
    // Promotion updates the versions only: the server name and all 3 devices stay as they were.
    assertEquals(3, entity.getAllDeviceElements().size());
  }
}
