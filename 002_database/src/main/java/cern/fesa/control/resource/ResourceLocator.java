package cern.fesa.control.resource;

/**
 * Locates the FESA resources (schemas, documentation, templates) of each FESA version: in a local
 * folder chosen by the user, or else the ones shipped with the library.
 */
public class ResourceLocator {

  private static final ResourceLocator INSTANCE = new ResourceLocator();

  private String localBaseResourcesLocation;

  private ResourceLocator() {
  }

  /**
   * @return the resource locator
   */
  public static ResourceLocator getInstance() {
    return INSTANCE;
  }

  /**
   * @param path a local folder holding the resources of each FESA version
   */
  public void setLocalBaseResourcesLocation(String path) {
    localBaseResourcesLocation = path;
  }
}
