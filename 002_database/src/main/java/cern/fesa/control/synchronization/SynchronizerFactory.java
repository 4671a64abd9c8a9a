package cern.fesa.control.synchronization;

import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives the synchronizer (code and document generator) of each FESA version.
 */
public class SynchronizerFactory {

  /** The newest FESA version the synchronizers know, used when no document tells the version */
  public static final Version DEFAULT_VERSION = new Version(7, 4, 0);

  private static final SynchronizerFactory INSTANCE = new SynchronizerFactory();

  private final Map<Version, Synchronizer> synchronizers = new HashMap<Version, Synchronizer>();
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

  /**
   * @param fesaVersion the FESA version of a document
   * @return the synchronizer of that version, never null
   */
  public Synchronizer getSynchronizer(Version fesaVersion) throws FesaException {
    return synchronizer(fesaVersion);
  }

  /**
   * @return the synchronizer of the newest FESA version
   */
  public Synchronizer getDefaultSynchronizer() {
    return synchronizer(DEFAULT_VERSION);
  }

  private synchronized Synchronizer synchronizer(Version fesaVersion) {
    if (forceReload) {
      return new Synchronizer(fesaVersion);
    }
    return synchronizers.computeIfAbsent(fesaVersion, Synchronizer::new);
  }
}
