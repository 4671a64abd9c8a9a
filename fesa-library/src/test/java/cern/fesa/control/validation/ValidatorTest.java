/*
 * Tests the document validator. The samples validate with no message at all, schema violations are
 * reported with file name and line, unreadable, unknown or misplaced documents are errors, and DEV
 * versions are refused under operational validation. The second argument of validate asks for
 * operational validation, while the flag VALIDATION_DEVELOPMENT_LIKE_OPERATIONAL is a static
 * global, so the test that sets it resets it in finally.
 */
package cern.fesa.control.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cern.fesa.control.configuration.LabParameters;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.document.FesaDocumentError.ErrorLevel;
import cern.fesa.test.TestWorkspace;
import cern.fesa.utils.file.FileUtils;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

public class ValidatorTest {

  @Rule
  public TestWorkspace workspace = new TestWorkspace();

  private final Validator validator = new Validator();

  /** Writes a copy of a sample document, with one text replaced, under another name. */
  private FesaDocument variant(String sample, String name, String text, String replacement) throws Exception {
    String content = FileUtils.readFile(workspace.file(sample));
    // Asserting the text is present makes a changed sample fail here, instead of silently
    // producing an identical copy.
    assertTrue(content.contains(text));
    File file = workspace.file(name);
    FileUtils.writeFile(file, content.replace(text, replacement));
    return new FesaDocument(file);
  }

  @Test
  public void samplesAreValid() {
    for (String sample : Arrays.asList("Demo/src/Demo.design", "Demo_DU/src/Demo_DU.deploy",
        "Demo_DU/src/test/fec01/DeviceData_Demo_DU.instance")) {
      // An empty list is expected, not just no errors, so even warnings and infos would fail this.
      assertEquals(sample, Arrays.asList(), validator.validate(new FesaDocument(workspace.file(sample)), false));
    }
  }

  @Test
  public void schemaErrorsAreReportedWithTheirLine() throws Exception {
    FesaDocument broken = variant("Demo/src/Demo.design", "Demo/src/Broken.design",
        "<scalar type=\"float\"/>", "<scalar type=\"real\"/>");
    List<FesaDocumentError> errors = validator.validate(broken, false);
    assertTrue(Validator.containsError(errors));
    assertTrue(errors.toString(), errors.get(0).getMessage().startsWith("Broken.design:29: "));
    assertTrue(errors.toString(), errors.get(0).getMessage().contains("real"));
  }

  @Test
  public void unreadableUnknownOrMisplacedDocumentsAreErrors() throws Exception {
    File notXml = workspace.newFile("Notes.instance");
    FileUtils.writeFile(notXml, "no XML");
    File unknown = workspace.newFile("Demo.txt");
    // One variant is a deploy unit saved under a design name; the other is a design whose
    // framework version text cannot be read as a version.
    FesaDocument deployAsDesign = variant("Demo_DU/src/Demo_DU.deploy", "Demo/src/Other.design", "x", "x");
    FesaDocument badFesaVersion = variant("Demo/src/Demo.design", "Demo/src/Old.design", "7.4.0", "seven");
    // The last file is a path that does not exist, and it must give an error too.
    for (File file : Arrays.asList(notXml, unknown, deployAsDesign, badFesaVersion, new File("missing.design"))) {
      List<FesaDocumentError> errors = validator.validate(new FesaDocument(file), false);
      assertTrue(file + ": " + errors, Validator.containsError(errors));
    }
  }

  @Test
  public void operationalValidationRefusesDevVersions() throws Exception {
    FesaDocument dev = variant("Demo/src/Demo.design", "Demo/src/Dev.design", "<version>1.0.0", "<version>DEV");
    // DEV is accepted by development validation but is an error once operational validation is
    // asked for, either by the argument or by the global flag.
    assertFalse(Validator.containsError(validator.validate(dev, false)));
    assertTrue(Validator.containsError(validator.validate(dev, true)));
    LabParameters.VALIDATION_DEVELOPMENT_LIKE_OPERATIONAL = true;
    try {
      assertTrue(Validator.containsError(validator.validate(dev, false)));
    } finally {
      LabParameters.VALIDATION_DEVELOPMENT_LIKE_OPERATIONAL = false;
    }
  }

  @Test
  public void onlyErrorsCount() {
    FesaDocumentError warning = new FesaDocumentError(ErrorLevel.WARNING, "w");
    FesaDocumentError info = new FesaDocumentError(ErrorLevel.INFO, "i");
    // Warnings and infos alone do not count; a single ERROR level message is enough.
    assertFalse(Validator.containsError(Arrays.asList(warning, info)));
    assertTrue(Validator.containsError(Arrays.asList(warning, new FesaDocumentError(ErrorLevel.ERROR, "e"))));
  }
}
