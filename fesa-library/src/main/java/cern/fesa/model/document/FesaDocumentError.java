package cern.fesa.model.document;

/**
 * A message about a FESA document, e.g. from its validation.
 */
public class FesaDocumentError {

  /** The severity of a message */
  public enum ErrorLevel {
    INFO, WARNING, ERROR
  }

  private final ErrorLevel level;
  private final String message;

  public FesaDocumentError(ErrorLevel level, String message) {
    this.level = level;
    this.message = message;
  }

  public ErrorLevel getLevel() {
    return level;
  }

  public String getMessage() {
    return message;
  }

  @Override
  public String toString() {
    return level + ": " + message;
  }
}
