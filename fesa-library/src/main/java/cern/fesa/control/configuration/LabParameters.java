package cern.fesa.control.configuration;

/**
 * The lab's expert settings, copied from the plug-in preferences at start-up.
 */
public class LabParameters {

  /** Skip the source repository check before a release */
  public static boolean DONT_CHECK_REPOSITORY;
  /** Release without generating the sources */
  public static boolean DONT_GENERATE_SOURCES;
  /** Release without compiling the sources */
  public static boolean DONT_COMPILE_SOURCES;
  /** Use the real-time functionality on the FEC */
  public static boolean USE_RT_FUNCTIONALITY_ON_FEC;
  /** Export released documents to the FESA database */
  public static boolean EXPORT_TO_DATABASE;
  /** The command that installs released files; empty for a plain copy */
  public static String INSTALL_COMMAND = "";
  /** The unix group given to installed files; empty to keep the user's group */
  public static String INSTALL_GROUP = "";
  /** Accept class templates that are not valid */
  public static boolean ALLOW_INVALID_CLASS_TEMPLATES;
  /** Format design documents when saving them */
  public static boolean FORMAT_DESIGN_DOCUMENTS_ON_SAVE;
  /** Validate development documents as strictly as operational ones */
  public static boolean VALIDATION_DEVELOPMENT_LIKE_OPERATIONAL;
  /** Clear the Eclipse problems list before each validation */
  public static boolean VALIDATION_EMPTY_ECLIPSE_PROBLEMS_LISTS;
  /** Print the validation results on the FESA console */
  public static boolean VALIDATION_RESULTS_ON_FESA_CONSOLE;
  /** Skip the source repository check when a project is created */
  public static boolean DONT_CHECK_REPOSITORY_NEW_PROJECT;
}
