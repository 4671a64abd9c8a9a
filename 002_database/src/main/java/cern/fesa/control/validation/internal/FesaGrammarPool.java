package cern.fesa.control.validation.internal;

/**
 * Keeps the XML schemas the validation has read, one per schema file.
 */
public class FesaGrammarPool {

  private static final FesaGrammarPool INSTANCE = new FesaGrammarPool();

  private boolean locked;

  private FesaGrammarPool() {
  }

  /**
   * @return the grammar pool
   */
  public static FesaGrammarPool getInstance() {
    return INSTANCE;
  }

  /**
   * Keeps no further schemas: each validation reads its schema anew.
   */
  public synchronized void lockPool() {
    locked = true;
  }
}
