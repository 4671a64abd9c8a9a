package cern.fesa.control.resource;

import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.utils.service.VersionedServiceLocator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Locates the FESA resources (schemas, documentation, templates) of each FESA version: in a local
 * folder chosen by the user, or else the ones shipped with the library.
 * <p>
 * A local folder holds {@code <version>/<type>/<relative path>}, e.g. {@code 7.4.0/xml/design/design.xsd}.
 * The shipped resources are on the class path under {@code fesa-resources/<type>/} (one set for every
 * FESA version); they are copied on demand into {@code ~/.fesa/resources/<version>/<type>/}, and copied
 * anew on each request when {@link VersionedServiceLocator#isForceReload()}.
 */
public class ResourceLocator {

  /** The kinds of resources, each in its own folder */
  public enum ResourceType {
    /** The schemas of the FESA documents and their documentation */
    XML;

    /**
     * @return the name of the resource folder
     */
    public String getFolder() {
      return name().toLowerCase(Locale.ROOT);
    }
  }

  private static final Logger LOGGER = LoggerFactory.getLogger(ResourceLocator.class);

  private static final String SHIPPED_RESOURCES = "fesa-resources/";

  private static final ResourceLocator INSTANCE = new ResourceLocator();

  private final File copies = new File(System.getProperty("user.home"), ".fesa/resources");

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
   * @param path a local folder holding the resources of each FESA version; null for the shipped ones
   */
  public void setLocalBaseResourcesLocation(String path) {
    localBaseResourcesLocation = path;
  }

  /**
   * @param relativePath the path of the resource in its type folder, e.g. "design/design.xsd"
   * @param fesaVersion the FESA version the resource belongs to
   * @param type the kind of resource
   * @return the resource file: the one of the local folder when it holds it, else a copy of the
   *         shipped one
   * @throws FesaException when there is no such resource or it cannot be copied
   */
  public File getModelResource(String relativePath, Version fesaVersion, ResourceType type)
      throws FesaException {
    String path = fesaVersion + "/" + type.getFolder() + "/" + relativePath;
    if (localBaseResourcesLocation != null) {
      File local = new File(localBaseResourcesLocation, path);
      if (local.isFile()) {
        return local;
      }
    }
    File copy = new File(copies, path);
    if (!copy.isFile() || VersionedServiceLocator.isForceReload()) {
      copyShippedResource(SHIPPED_RESOURCES + type.getFolder() + "/" + relativePath, copy.toPath());
    }
    return copy;
  }

  private static void copyShippedResource(String resource, Path target) throws FesaException {
    try (InputStream in = ResourceLocator.class.getClassLoader().getResourceAsStream(resource)) {
      if (in == null) {
        throw new FesaException("No FESA resource " + resource);
      }
      Files.createDirectories(target.getParent());
      // Copied beside the target and moved, so that nobody reads a half-written file.
      Path temporary = Files.createTempFile(target.getParent(), target.getFileName().toString(), ".tmp");
      Files.copy(in, temporary, StandardCopyOption.REPLACE_EXISTING);
      Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
      LOGGER.debug("Copied the FESA resource {} to {}", resource, target);
    } catch (IOException e) {
      throw new FesaException("Could not copy the FESA resource " + resource + " to " + target, e);
    }
  }
}
