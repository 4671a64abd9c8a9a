package cern.fesa.model.version;

import cern.fesa.model.exception.FesaException;

/**
 * A version major.minor.tiny, or DEV for a version under development (compared as 0.0.0).
 */
public class Version {

  /** The text of a version under development */
  public static final String DEV = "DEV";

  public int major;
  public int minor;
  public int tiny;
  private final boolean dev;

  public Version(int major, int minor, int tiny) {
    this.major = major;
    this.minor = minor;
    this.tiny = tiny;
    this.dev = false;
  }

  /**
   * @param version "major.minor.tiny" or "DEV"
   * @throws FesaException if the text is no version
   */
  public Version(String version) throws FesaException {
    String text = version == null ? "" : version.trim();
    dev = DEV.equals(text);
    if (!dev) {
      String[] parts = text.split("\\.");
      if (parts.length != 3) {
        throw new FesaException("Invalid version: " + version);
      }
      try {
        major = Integer.parseInt(parts[0]);
        minor = Integer.parseInt(parts[1]);
        tiny = Integer.parseInt(parts[2]);
      } catch (NumberFormatException e) {
        throw new FesaException("Invalid version: " + version, e);
      }
    }
  }

  /**
   * @return true for a version under development
   */
  public boolean isDev() {
    return dev;
  }

  /**
   * @param other another version
   * @return true if this version is the same as or later than the other
   */
  public boolean greaterOrEqual(Version other) {
    return compareTo(other) >= 0;
  }

  /**
   * @param other another version
   * @return true if this version is earlier than the other
   */
  public boolean lowerThan(Version other) {
    return compareTo(other) < 0;
  }

  private int compareTo(Version other) {
    if (major != other.major) {
      return Integer.compare(major, other.major);
    }
    if (minor != other.minor) {
      return Integer.compare(minor, other.minor);
    }
    return Integer.compare(tiny, other.tiny);
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof Version && ((Version) other).dev == dev && compareTo((Version) other) == 0;
  }

  @Override
  public int hashCode() {
    return dev ? -1 : (major * 1000 + minor) * 1000 + tiny;
  }

  @Override
  public String toString() {
    return dev ? DEV : major + "." + minor + "." + tiny;
  }
}
