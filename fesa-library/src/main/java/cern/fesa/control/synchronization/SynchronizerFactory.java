package cern.fesa.control.synchronization;

import cern.fesa.control.version.VersionManager;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.utils.service.ServiceLocator;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives the synchronizer (code and document generator) of each FESA version.
 */
public class SynchronizerFactory {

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
   * @throws FesaException for a FESA version that is not supported
   */
  public Synchronizer getSynchronizer(Version fesaVersion) throws FesaException {
    ServiceLocator.getService(VersionManager.class).getFwkVersionFromVersion(fesaVersion);
    return synchronizer(fesaVersion);
  }

  /**
   * @return the synchronizer of the newest FESA version
   */
  public Synchronizer getDefaultSynchronizer() {
    return synchronizer(ServiceLocator.getService(VersionManager.class).getFesaVersions().get(0));
  }

  private synchronized Synchronizer synchronizer(Version fesaVersion) {
    if (forceReload) {
      return new Synchronizer(fesaVersion);
    }
    return synchronizers.computeIfAbsent(fesaVersion, Synchronizer::new);
  }
}
