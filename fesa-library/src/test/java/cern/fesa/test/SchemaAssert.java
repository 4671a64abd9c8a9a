package cern.fesa.test;

import static org.junit.Assert.assertFalse;

import cern.fesa.control.validation.Validator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.FesaDocumentError;

import java.io.File;
import java.util.List;

/**
 * Validates FESA documents against the library's schemas.
 */
public final class SchemaAssert {

  private SchemaAssert() {
  }

  /**
   * @param document a FESA document (design, deploy unit, instance or one of their subsets)
   */
  public static void assertValid(File document) {
    List<FesaDocumentError> errors = new Validator().validate(new FesaDocument(document), false);
    assertFalse(errors.toString(), Validator.containsError(errors));
  }
}
