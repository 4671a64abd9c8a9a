package cern.fesa.utils.service;

/**
 * Holds whether the resources that depend on the FESA version (schemas, documentation, templates)
 * are read anew on each use instead of being taken from the local copy.
 */
public final class VersionedServiceLocator {

  private static boolean forceReload;

  private VersionedServiceLocator() {
  }

  /**
   * @param reload true to read the versioned resources anew on each use
   */
  public static void setForceReload(boolean reload) {
    forceReload = reload;
  }

  /**
   * @return true when the versioned resources are read anew on each use
   */
  public static boolean isForceReload() {
    return forceReload;
  }
}
