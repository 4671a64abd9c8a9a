package cern.fesa.model.exception;

/**
 * A FESA document or operation could not be handled.
 */
public class FesaException extends Exception {

  private static final long serialVersionUID = 1L;

  public FesaException(String message) {
    super(message);
  }

  public FesaException(String message, Throwable cause) {
    super(message, cause);
  }
}
