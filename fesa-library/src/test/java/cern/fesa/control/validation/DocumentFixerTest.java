/*
 * Checks the document fixer service on instance documents placed in different folders under
 * Demo_DU/src/test. The helper copies the sample instance with one replacement into a chosen
 * folder, so a test can vary both where the file sits and what it holds. In a FEC folder the fixer
 * rewrites the instance to match its place and its deploy unit; outside one, an invalid document
 * is reported and left as it was.
 */
package cern.fesa.control.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.test.TestWorkspace;
import cern.fesa.utils.file.FileUtils;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;

public class DocumentFixerTest {

  @Rule
  public TestWorkspace workspace = new TestWorkspace();

  private final DocumentFixer fixer = ServiceLocator.getService(DocumentFixer.class);

  /** Copies the sample instance into the given folder of Demo_DU/src/test, with one text replaced. */
  private FesaDocument instanceIn(String folder, String text, String replacement) throws Exception {
    // The source is always the fec01 sample, and it is read before the copy is written.
    String content = FileUtils.readFile(workspace.file("Demo_DU/src/test/fec01/DeviceData_Demo_DU.instance"));
    File file = workspace.file("Demo_DU/src/test/" + folder + "/DeviceData_Demo_DU.instance");
    file.getParentFile().mkdirs();
    FileUtils.writeFile(file, content.replace(text, replacement));
    return new FesaDocument(file);
  }

  @Test
  public void instanceTakesItsFecAndDeployUnitFromItsPlace() throws Exception {
    // Replacing x by x copies the sample unchanged.
    FesaDocument instance = instanceIn("fec02", "x", "x");
    workspace.newFile("Demo_DU/src/test/fec02/fec02Timing.xml");
    File deploy = workspace.file("Demo_DU/src/Demo_DU.deploy");
    // The deploy unit's version is raised so that the instance can be seen taking it over.
    FileUtils.writeFile(deploy, FileUtils.readFile(deploy).replace("<version>1.0.0", "<version>1.1.0"));

    assertTrue(fixer.fix(instance).isOk());

    InstantiationClass fixed = instance.read();
    assertEquals("fec02", fixed.getFecName());
    // The server name is the deploy unit's executable name with the folder's FEC appended.
    assertEquals("Demo_DU_M.fec02", fixed.getServerName());
    assertEquals("1.1.0", fixed.getDeployUnitVersion().toString());
    assertEquals("PS02", fixed.getAllDeviceElements().get(2).getAttribute("name"));
  }

  @Test
  public void invalidDocumentOutsideAFecFolderIsNotOk() throws Exception {
    // notes is not a FEC folder, and a priority of 400 makes the document invalid.
    FesaDocument instance = instanceIn("notes", "priority=\"40\"", "priority=\"400\"");
    String before = FileUtils.readFile(instance);

    FixReport report = fixer.fix(instance);

    assertFalse(report.isOk());
    // The first error is expected to name the offending value.
    assertTrue(report.getErrors().toString(), report.getErrors().get(0).getMessage().contains("400"));
    // When the report is not ok, the file text is left exactly as it was.
    assertEquals(before, FileUtils.readFile(instance));
  }
}
