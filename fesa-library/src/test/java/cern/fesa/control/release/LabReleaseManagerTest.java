/*
 * Releases the workspace's Demo class and Demo_DU deploy unit through the ReleaseManager service,
 * then checks the files under ClassProjectLocator.RELEASED_CLASSES and LabReleaseManager.FEC_AREA.
 * sortForRelease puts a class before the deploy unit, and the first test releases them in that
 * order. Other tests release a class without actions and expect a FEC without an instance to be
 * refused.
 */
package cern.fesa.control.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cern.fesa.control.configuration.LabParameters;
import cern.fesa.control.resource.ClassProjectLocator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;
import cern.fesa.test.TestWorkspace;
import cern.fesa.utils.file.FileUtils;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;

public class LabReleaseManagerTest {

  @Rule
  public TestWorkspace workspace = new TestWorkspace();

  private final ReleaseManager manager = ServiceLocator.getService(ReleaseManager.class);

  @Test
  public void releasesTheClassThenTheDeployUnitIntoTheFecFolder() throws Exception {
    FesaDocument design = new FesaDocument(workspace.file("Demo/src/Demo.design"));
    FesaDocument deployUnit = new FesaDocument(workspace.file("Demo_DU/src/Demo_DU.deploy"));
    // The input is given deploy unit first, so the result shows the reordering.
    assertEquals(Arrays.asList(design, deployUnit), manager.sortForRelease(Arrays.asList(deployUnit, design)));

    manager.release(design, "x86_64", "-j2 CPU=x86_64", "", false, false, "", false);
    // Released classes land under <class>/<version>/<architecture>, here Demo/1.0.0/x86_64, with
    // the library and generated headers.
    File released = new File(ClassProjectLocator.RELEASED_CLASSES, "Demo/1.0.0/x86_64");
    assertTrue(new File(released, "lib/libDemo.a").isFile());
    assertTrue(new File(released, "include/Demo/Server/GetCurrent.h").isFile());

    manager.release(deployUnit, "x86_64", null, Arrays.asList("fec01"), true, false, "", false);
    File fec = new File(LabReleaseManager.FEC_AREA, "fec01/Demo_DU");
    // The FEC folder gets the server binary, named after the server and marked executable.
    assertTrue(new File(fec, "Demo_DU_M").canExecute());
    assertTrue(FileUtils.readFile(new File(fec, "startManually_Demo_DU_M.sh")).contains("dev00a"));
    // The workspace instance is copied unchanged, under the name Demo_DU.instance.
    assertEquals(FileUtils.readFile(workspace.file("Demo_DU/src/test/fec01/DeviceData_Demo_DU.instance")),
        FileUtils.readFile(new File(fec, "Demo_DU.instance")));
    assertTrue(FileUtils.readFile(new File(fec, "Demo_DU.options")).contains("USE_RT=true"));
  }

  @Test
  public void releasesAClassWithoutActions() throws Exception {
    File design = workspace.file("Demo/src/Demo.design");
    // (?s) lets the pattern span lines, so the whole actions block is removed before releasing.
    FileUtils.writeFile(design, FileUtils.readFile(design).replaceAll("(?s)<actions>.*</actions>", ""));
    manager.release(new FesaDocument(design), "x86_64", null, "", false, false, "", false);
    assertTrue(new File(ClassProjectLocator.RELEASED_CLASSES, "Demo/1.0.0/x86_64/lib/libDemo.a").isFile());
  }

  @Test
  public void refusesAFecWithoutInstance() throws Exception {
    workspace.file("Demo_DU/src/test/fec01/DeviceData_Demo_DU.instance").delete();
    // DONT_COMPILE_SOURCES is a static flag, so it is reset in finally to keep it from leaking
    // into other tests.
    LabParameters.DONT_COMPILE_SOURCES = true;
    try {
      manager.release(new FesaDocument(workspace.file("Demo_DU/src/Demo_DU.deploy")), "x86_64", null, "fec01",
          false, false, "", false);
      fail("released without instance");
    } catch (FesaException e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith("No instance"));
    } finally {
      LabParameters.DONT_COMPILE_SOURCES = false;
    }
  }
}
