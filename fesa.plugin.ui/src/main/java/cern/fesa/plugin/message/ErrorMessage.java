package cern.fesa.plugin.message;

/**
 * Keys of the error texts of the plug-in, read with {@link Messages#getError}. The texts are in
 * the bundle errors.properties of this package.
 */
public enum ErrorMessage {
  CLASS_VERSION_EXISTS,
  FILE_EXISTS,
  FILE_OVERWRITE,
  INVALID_FILE,
  INVALID_PATH,
  NAME_EMPTY,
  NAME_EXISTS,
  NAME_INCORRECT,
  NAME_TOO_LONG,
  PROJECT_NAME_EXISTS_REPO,
  PROJECT_NAME_EXISTS_WORKSPACE,
  PROJECT_NAME_UNCHECKED_REPO,
  REPOSITORY_CHECK_TURNED_OFF,
  VALUE_ITEM_ALREADY_EXIST,
  // the wizard pages
  INVALID_CLASS_TEMPLATE,
  NO_CPU_SELECTED,
  NO_FEC,
  NO_FEC_SELECTED,
  PROJECT_NOT_IN_REPO,
  REPOSITORY_UNREACHABLE,
  TEMPLATE_VERSION_NEWER
}
