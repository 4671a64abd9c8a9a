package cern.fesa.control.version;

import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.FwkVersion;
import cern.fesa.model.version.Version;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The catalogue of the supported FESA framework versions, read from the library resource
 * {@value #CATALOGUE} (lines {@code version=cpu,cpu}).
 */
public class VersionManager {

  /** The class path resource of the catalogue */
  public static final String CATALOGUE = "fesa-resources/fesa-versions.properties";

  private final Map<Version, FwkVersion> versions = new HashMap<Version, FwkVersion>();

  /**
   * Reads the catalogue.
   * @throws IllegalStateException when the catalogue cannot be read
   */
  public VersionManager() {
    Properties entries = new Properties();
    try (InputStream in = VersionManager.class.getClassLoader().getResourceAsStream(CATALOGUE)) {
      if (in == null) {
        throw new IOException("Missing resource " + CATALOGUE);
      }
      entries.load(in);
      for (String key : entries.stringPropertyNames()) {
        Version version = new Version(key);
        String[] cpus = entries.getProperty(key).trim().split("\\s*,\\s*");
        versions.put(version, new FwkVersion(version, new HashSet<String>(Arrays.asList(cpus))));
      }
    } catch (IOException | FesaException e) {
      throw new IllegalStateException("Could not read the FESA version catalogue " + CATALOGUE, e);
    }
  }

  /**
   * @param version a FESA version, e.g. a document's fesa-version
   * @return the framework version
   * @throws FesaException when the version is not supported
   */
  public FwkVersion getFwkVersionFromVersion(Version version) throws FesaException {
    FwkVersion fwkVersion = versions.get(version);
    if (fwkVersion == null) {
      throw new FesaException("Unsupported FESA version " + version + ", supported: " + getFesaVersions());
    }
    return fwkVersion;
  }

  /**
   * @return the supported FESA versions, newest first
   */
  public List<Version> getFesaVersions() {
    List<Version> result = new ArrayList<Version>(versions.keySet());
    result.sort((a, b) -> a.lowerThan(b) ? 1 : b.lowerThan(a) ? -1 : 0);
    return result;
  }
}
