/*
 * Checks DeployUnitProjectLocator on the workspace. getFECs lists the folders under src/test that
 * hold a <folder name>Timing.xml file: fec02 qualifies through fec02Timing.xml, while notAFec does
 * not, despite holding an instance. getInstantiationClasses returns the .instance files of those
 * FECs only, skipping .instancesubset files in their subset folders.
 */
package cern.fesa.control.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.test.TestWorkspace;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

public class DeployUnitProjectLocatorTest {

  @Rule
  public TestWorkspace workspace = new TestWorkspace();

  @Test
  public void findsFecFoldersByTheirTimingFileAndTheirInstances() throws Exception {
    File fec02 = workspace.file("Demo_DU/src/test/fec02");
    new File(fec02, "subset").mkdirs();
    new File(fec02, "fec02Timing.xml").createNewFile();
    new File(fec02, "Other.instance").createNewFile();
    new File(fec02, "subset/Other.instancesubset").createNewFile();
    workspace.file("Demo_DU/src/test/notAFec").mkdirs();
    new File(workspace.file("Demo_DU/src/test/notAFec"), "x.instance").createNewFile();

    List<File> fecs = DeployUnitProjectLocator.getFECs(workspace.file("Demo_DU"));
    // fec01 comes before fec02, and the class project Demo has no FECs at all.
    assertEquals(List.of(workspace.file("Demo_DU/src/test/fec01"), fec02), fecs);
    assertTrue(DeployUnitProjectLocator.getFECs(workspace.file("Demo")).isEmpty());

    List<FesaDocument> instances = DeployUnitProjectLocator.getInstantiationClasses(workspace.file("Demo_DU"));
    // Other.instance is found, while subset/Other.instancesubset and notAFec/x.instance are left
    // out.
    assertEquals(List.of(workspace.file("Demo_DU/src/test/fec01/DeviceData_Demo_DU.instance"),
        new File(fec02, "Other.instance")), instances);
  }
}
