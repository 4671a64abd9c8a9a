/*
 * Checks ResourceLocator.getModelResource. A resource shipped under /fesa-resources/xml/ on the
 * classpath is copied to ~/.fesa/resources/<version>/xml/ on first use and served from that copy
 * until VersionedServiceLocator.setForceReload(true). A local base location set by
 * setLocalBaseResourcesLocation is looked up first, and an unknown resource raises FesaException.
 */
package cern.fesa.control.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cern.fesa.control.resource.ResourceLocator.ResourceType;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.utils.file.FileUtils;
import cern.fesa.utils.service.VersionedServiceLocator;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ResourceLocatorTest {

  private static final String DOC = "design/docgen/html/design-doc.html";
  /** A version of its own, so that the copies of other tests stay untouched */
  private static final Version VERSION = new Version(0, 0, 1);

  @Rule
  public TemporaryFolder temporary = new TemporaryFolder();

  /**
   * A shared instance, so the local location and the reload flag it sees are reset after each
   * test.
   */
  private final ResourceLocator locator = ResourceLocator.getInstance();

  @After
  public void reset() {
    locator.setLocalBaseResourcesLocation(null);
    VersionedServiceLocator.setForceReload(false);
  }

  private static String shipped(String path) throws Exception {
    // The leading slash makes the classpath lookup absolute, giving the text the copies are
    // compared with.
    try (InputStream in = ResourceLocator.class.getResourceAsStream("/fesa-resources/xml/" + path)) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  @Test
  public void shippedResourceIsCopiedOnceUnlessReloaded() throws Exception {
    File copy = locator.getModelResource(DOC, VERSION, ResourceType.XML);
    // The copy sits under the home folder, in a folder named by the version, 0.0.1 here.
    assertEquals(new File(System.getProperty("user.home"), ".fesa/resources/0.0.1/xml/" + DOC), copy);
    assertEquals(shipped(DOC), FileUtils.readFile(copy));

    FileUtils.writeFile(copy, "edited");
    // The edited copy is returned as is, so the shipped file is copied only when no copy exists.
    assertEquals("edited", FileUtils.readFile(locator.getModelResource(DOC, VERSION, ResourceType.XML)));
    VersionedServiceLocator.setForceReload(true);
    // With force reload on, the copy is overwritten from the classpath again.
    assertEquals(shipped(DOC), FileUtils.readFile(locator.getModelResource(DOC, VERSION, ResourceType.XML)));
  }

  @Test
  public void localResourceComesFirst() throws Exception {
    // Local resources follow <base>/<version>/xml/<path>, here <base>/7.4.0/xml/design/design.xsd.
    File local = new File(temporary.getRoot(), "7.4.0/xml/design/design.xsd");
    local.getParentFile().mkdirs();
    FileUtils.writeFile(local, "<schema/>");
    locator.setLocalBaseResourcesLocation(temporary.getRoot().getPath());

    assertEquals(local, locator.getModelResource("design/design.xsd", new Version(7, 4, 0), ResourceType.XML));
    // A resource absent from the local base still falls back to the shipped copy.
    assertEquals(shipped(DOC), FileUtils.readFile(locator.getModelResource(DOC, VERSION, ResourceType.XML)));
  }

  @Test
  public void missingResourceFails() {
    try {
      locator.getModelResource("design/none.xsd", VERSION, ResourceType.XML);
      fail();
    } catch (FesaException e) {
      // The message names the classpath path without its leading slash.
      assertEquals("No FESA resource fesa-resources/xml/design/none.xsd", e.getMessage());
    }
  }
}
