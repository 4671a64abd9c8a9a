/*
 * Tests small helpers for lab documents: the global device name of an instance, the state of a
 * design or instance, searching a file for a line, and linking a folder. Each test works on the
 * sample documents of a TestWorkspace rule.
 */
package cern.fesa.control.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.test.TestWorkspace;
import cern.fesa.utils.file.FileUtils;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;

public class LabUtilsTest {

  @Rule
  public TestWorkspace workspace = new TestWorkspace();

  private FesaDocument instance() {
    return new FesaDocument(workspace.file("Demo_DU/src/test/fec01/DeviceData_Demo_DU.instance"));
  }

  @Test
  public void globalDeviceNameFollowsTheFirstClassAndTheFec() throws Exception {
    InstantiationClass entity = instance().read();
    // The expected value is the name already written in the instance's first global device
    // element, so the helper must rebuild that name from the entity.
    assertEquals(entity.getGlobalInstanceElements().get(0).getAttribute("name"),
        LabUtils.createGlobalDeviceName(entity));
  }

  @Test
  public void statesComeFromTheInformationBlockOrTheDeployUnit() throws Exception {
    File design = workspace.file("Demo/src/Demo.design");
    // A design takes its state from its own text, while an instance takes it from its deploy unit,
    // which is why the deploy unit is edited next.
    FileUtils.writeFile(design, FileUtils.readFile(design).replace("Development", "Production"));
    assertEquals("Production", LabUtils.determineFESADocumentState(new FesaDocument(design)));
    File deployUnit = workspace.file("Demo_DU/src/Demo_DU.deploy");
    FileUtils.writeFile(deployUnit, FileUtils.readFile(deployUnit).replace("Development", "Integration"));
    assertEquals("Integration", LabUtils.determineFESADocumentState(instance()));
    deployUnit.delete();
    // With the deploy unit deleted, the instance falls back to Development.
    assertEquals("Development", LabUtils.determineFESADocumentState(instance()));
  }

  @Test
  public void parsesFilesAndLinksFolders() throws Exception {
    File script = workspace.newFile("start.sh");
    FileUtils.writeFile(script, "#!/bin/sh\nexport CMW_DIRECTORY_CLIENT_SERVERLIST=cmwdev00a:5021\nrun\n");
    // The whole matching line is returned, and a key that is not found gives the empty string.
    assertEquals("export CMW_DIRECTORY_CLIENT_SERVERLIST=cmwdev00a:5021",
        LabUtils.parseFileFor(script, "CMW_DIRECTORY_CLIENT_SERVERLIST"));
    assertEquals("", LabUtils.parseFileFor(script, "MISSING"));

    String fec = workspace.newFolder("fec01").getPath();
    new File(fec, "Demo_DU").mkdir();
    LabUtils.createSymbolicLink(fec, "Demo_DU", "Demo_DU-d");
    // The second call with the same names is expected not to fail although the link already
    // exists.
    LabUtils.createSymbolicLink(fec, "Demo_DU", "Demo_DU-d");
    assertTrue(new File(fec, "Demo_DU-d").isDirectory());
  }
}
