package cern.fesa.control.synchronization;

/**
 * Gives the synchronizer (code and document generator) of each FESA version.
 */
public class SynchronizerFactory {

  private static final SynchronizerFactory INSTANCE = new SynchronizerFactory();

  private boolean forceReload;

  private SynchronizerFactory() {
  }

  /**
   * @return the synchronizer factory
   */
  public static SynchronizerFactory getInstance() {
    return INSTANCE;
  }

  /**
   * @param forceReload true to create a new synchronizer on each request instead of reusing one
   */
  public void setForceReload(boolean forceReload) {
    this.forceReload = forceReload;
  }
}
