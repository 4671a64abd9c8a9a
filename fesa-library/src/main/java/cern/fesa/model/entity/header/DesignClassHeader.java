package cern.fesa.model.entity.header;

import cern.fesa.model.version.Version;

/**
 * The name and version of a FESA class, as a deploy unit or a composed class refers to it.
 */
public class DesignClassHeader {

  private final String name;
  private final Version version;

  public DesignClassHeader(String name, Version version) {
    this.name = name;
    this.version = version;
  }

  public String getName() {
    return name;
  }

  public Version getVersion() {
    return version;
  }

  @Override
  public String toString() {
    return name + " " + version;
  }
}
