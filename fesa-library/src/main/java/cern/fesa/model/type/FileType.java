package cern.fesa.model.type;

/**
 * The kinds of FESA files, by extension.
 */
public enum FileType {
  CLASS_FILE("design"),
  DEPLOY_UNIT_FILE("deploy"),
  INSTANCE_FILE("instance"),
  SUBSET_CLASS_FILE("subset"),
  SUBSET_DEPLOY_UNIT_FILE("deploysubset"),
  SUBSET_INSTANCE_FILE("instancesubset");

  private final String extension;

  FileType(String extension) {
    this.extension = extension;
  }

  /**
   * @return the file extension, without the dot
   */
  public String getExtension() {
    return extension;
  }
}
