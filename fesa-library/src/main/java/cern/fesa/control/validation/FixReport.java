package cern.fesa.control.validation;

import cern.fesa.model.document.FesaDocumentError;

import java.util.List;

/**
 * The outcome of {@link DocumentFixer#fix}: the validation results of the fixed document.
 */
public class FixReport {

  private final List<FesaDocumentError> errors;

  /**
   * @param errors the validation results of the fixed document
   */
  public FixReport(List<FesaDocumentError> errors) {
    this.errors = errors;
  }

  /**
   * @return the validation results of the fixed document
   */
  public List<FesaDocumentError> getErrors() {
    return errors;
  }

  /**
   * @return true if the fixed document has no error
   */
  public boolean isOk() {
    return !Validator.containsError(errors);
  }
}
