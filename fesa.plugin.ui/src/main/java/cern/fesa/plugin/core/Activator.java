package cern.fesa.plugin.core;

import cern.fesa.control.build.BuildManager;
import cern.fesa.control.configuration.LabParameters;
import cern.fesa.control.release.ReleaseEnvironment;
import cern.fesa.control.release.ReleaseManager;
import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.control.synchronization.SynchronizerFactory;
import cern.fesa.control.validation.internal.FesaGrammarPool;
import cern.fesa.plugin.finder.DeployUnitFinder;
import cern.fesa.plugin.message.Messages;
import cern.fesa.plugin.preference.LoggingPreferencePage;
import cern.fesa.plugin.view.BrowserView;
import cern.fesa.plugin.view.ConsoleView;
import cern.fesa.utils.service.ServiceLocator;
import cern.fesa.utils.service.VersionedServiceLocator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Level;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.internal.registry.EditorDescriptor;
import org.eclipse.ui.internal.registry.EditorRegistry;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activator of the FESA plugin. It configures logging, preferences and editors
 * at startup. This class is following the singleton pattern.
 */
public class Activator extends AbstractUIPlugin implements BundleActivator, IStartup {

  /**
   * The plug-in ID
   */
  public static final String PLUGIN_ID = "fesa.plugin.ui";

  /**
   * Logger instance
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(Activator.class);

  /**
   * FESA plugin activator
   */
  private static Activator instance;

  /**
   * {@inheritDoc}<br>
   * Actions performed: <br>
   * 1. Configure the logger Appenders (FESA console, file) using preference settings.<br>
   * 2. Apply the resource, build and lab preferences.
   */
  @Override
  public void start(BundleContext context) throws Exception {
    // The superclass start runs before anything else here that relies on this plugin's bundle,
    // such as its preference store.
    super.start(context);

    // Set before the remaining steps so that getDefault is non-null for any code they call.
    instance = this;

    Messages.setLocale(Locale.ENGLISH);

    // This must run before the appenders are set up, because it creates the default log directory
    // and sets the fesaLog.directory system property.
    configureStartupLogger();
    // Get preferences
    final IPreferenceStore prefs = getPreferenceStore();

    // Create the console appender
    final ConsoleView console = new ConsoleView();

    // Configure root logger
    final org.apache.log4j.Logger root = org.apache.log4j.Logger.getRootLogger();

    // Configure log level
    final int prefLogLevel = (prefs.contains("fesaLog.level") ? prefs
        .getInt("fesaLog.level") : Level.INFO.toInt());

    // When fesaLog.level has never been stored, the integer value of INFO is used, and it is then
    // converted back to a log4j Level.
    root.setLevel(LoggingPreferencePage.getlLevel(prefLogLevel));

    // Configure file appender
    String logDir = prefs.getString("fesaLog.directory");

    // The file appender is reconfigured only for a directory other than the default, which
    // configureStartupLogger has already prepared.
    if (!logDir.equals(LoggingPreferencePage.DEFAULT_LOG_DIRECTORY)) {
      LoggingPreferencePage.configureLogDirectory(root, new File(logDir));
    }

    // The console is attached to the root logger before it is initialized.
    root.addAppender(console);

    console.initialize();

    // Configure resource locator
    String localPath = prefs.getString("fesaResources");
    // A local resource location is applied only when the flag is set and the path is non-empty;
    // otherwise the locator keeps its own base location.
    if (prefs.getBoolean("IS_LOCAL_RESOURCES") && !localPath.isEmpty()) {
      ResourceLocator.getInstance().setLocalBaseResourcesLocation(localPath);
    }

    // Configure version manager
    boolean forceReload = prefs.getBoolean("fesaReloadResources");
    // The same forceReload value drives the versioned service locator, the synchronizer and the
    // grammar pool lock.
    VersionedServiceLocator.setForceReload(forceReload);

    // Configure synchronizer
    SynchronizerFactory.getInstance().setForceReload(forceReload);
    // Configure the Grammar Pool
    if (forceReload) {
      FesaGrammarPool.getInstance().lockPool();
    }

    // Initialize fesa browser
    final BrowserView browserView = ServiceLocator.getService(BrowserView.class);
    browserView.init();

    final BuildManager buildManager = ServiceLocator.getService(BuildManager.class);
    // getInt yields 0 when neither a value nor a default is stored for the key.
    buildManager.setNumberOfThreads(prefs.getInt("NB_BUILD_THREADS"));

    // Initialize Lab Constants
    initializeLabConstants(prefs);

    // Initialize editor preferences
    setEditorPreferences();

    final DeployUnitFinder deployUnitFinder = ServiceLocator.getService(DeployUnitFinder.class);
    deployUnitFinder.findLocalDeployUnitProjects();

    updateDefaultInstantiationEditor(prefs);

    // Initialize current release environment
    ReleaseManager releaseManager = ServiceLocator.getService(ReleaseManager.class);

    final ReleaseManager manager = ServiceLocator.getService(ReleaseManager.class);
    ReleaseEnvironment releaseEnv = manager.getCurrentReleaseEnvironment();

    // getCurrentReleaseEnvironment must return an environment here, because start dereferences it.
    LOGGER.info("Current release environment set to " + releaseEnv.getName());
    releaseManager.setCurrentReleaseEnvironment(releaseEnv);
  }

  /**
   * Nothing to do here: the org.eclipse.ui.startup extension loads this class once the workbench
   * is up, which starts the plug-in.
   */
  @Override
  public void earlyStartup() {
  }

  /**
   * This writes to the shared text editors store, so line numbers appear in every text editor of
   * the workbench, not only the FESA ones.
   */
  private void setEditorPreferences() {
    LOGGER.info("Enable line numbers in the editors.");
    EditorsUI.getPreferenceStore().setValue("lineNumberRuler", true);
    LOGGER.trace("Show line numbers in editors is enabled.");
  }

  /**
   * Copies the preferences into static fields once at startup, so later preference changes are not
   * seen unless this runs again. Missing booleans read as false and missing strings as empty.
   */
  private void initializeLabConstants(IPreferenceStore prefs) {
    LabParameters.DONT_CHECK_REPOSITORY = prefs.getBoolean("DONT_CHECK_REPOSITORY");
    LabParameters.DONT_GENERATE_SOURCES = prefs.getBoolean("DONT_GENERATE_SOURCES");
    LabParameters.DONT_COMPILE_SOURCES = prefs.getBoolean("DONT_COMPILE_SOURCES");
    LabParameters.USE_RT_FUNCTIONALITY_ON_FEC =
        prefs.getBoolean("PREF_USE_RT_FUNCTIONALITY_ON_FEC");
    LabParameters.EXPORT_TO_DATABASE = prefs.getBoolean("EXPORT_TO_DATABASE");
    LabParameters.INSTALL_COMMAND = prefs.getString("INSTALL_COMMAND");
    LabParameters.INSTALL_GROUP = prefs.getString("INSTALL_GROUP");
    LabParameters.ALLOW_INVALID_CLASS_TEMPLATES =
        prefs.getBoolean("ALLOW_INVALID_CLASS_TEMPLATES");

    LabParameters.FORMAT_DESIGN_DOCUMENTS_ON_SAVE =
        prefs.getBoolean("FORMAT_DESIGN_DOCUMENTS_ON_SAVE");

    LabParameters.VALIDATION_DEVELOPMENT_LIKE_OPERATIONAL =
        prefs.getBoolean("VALIDATION_DEVELOPMENT_LIKE_OPERATIONAL");

    LabParameters.VALIDATION_EMPTY_ECLIPSE_PROBLEMS_LISTS =
        prefs.getBoolean("VALIDATION_EMPTY_ECLIPSE_PROBLEMS_LISTS");  

    LabParameters.VALIDATION_RESULTS_ON_FESA_CONSOLE =
        prefs.getBoolean("VALIDATION_RESULTS_ON_FESA_CONSOLE");

    LabParameters.DONT_CHECK_REPOSITORY_NEW_PROJECT =
        prefs.getBoolean("DONT_CHECK_REPOSITORY_NEW_PROJECT"); 
  }

  /**
   * {@inheritDoc}<br>
   * Actions performed: <Br>
   * 1. Destroy the active instance of the Activator.<br>
   */

  @Override
  public void stop(BundleContext context) throws Exception {

    // Cleared before the superclass stop, so getDefault returns null from this point on.
    instance = null;

    super.stop(context);
  }

  /**
   * Returns the shared instance.
   * 
   * @return the shared instance, null if the plugin is stopped
   */
  public static Activator getDefault() {
    return instance;
  }

  /**
   * Configure logger (console and file appender) at FESA plug-in startup.
   */
  private void configureStartupLogger() {
    // Print default log file directory in FESA console
    System.out.println("Default log dir: " + LoggingPreferencePage.DEFAULT_LOG_DIRECTORY);

    // Create dir if it doesn't exist
    File logDir = new File(LoggingPreferencePage.DEFAULT_LOG_DIRECTORY);
    if (!logDir.exists()) {
      // mkdirs also creates any missing parent directories.
      logDir.mkdirs();
    }

    // Set the "dir" property
    System.setProperty("fesaLog.directory", logDir.getAbsolutePath());
  }

  /**
   * Reassociates the instantiation class editor and the graphical editor.
   * @param prefs Preference store
   */
  private void updateDefaultInstantiationEditor(IPreferenceStore prefs) {
    // Any failure is logged and swallowed so that plugin startup continues.
    try {
      // The cast to the internal EditorRegistry gives access to removeExtension,
      // addEditorFromPlugin and saveAssociations.
      EditorRegistry editorReg = (EditorRegistry) PlatformUI.getWorkbench().getEditorRegistry();
      final String standardEditorId =
          "cern.fesa.plugin.editor.instantiationClassEditor";
      final String graphicalEditorId =
          "cern.fesa.plugin.editor.instantiationClassGraphicalEditor";
      EditorDescriptor instanceEditor =
          (EditorDescriptor) editorReg.findEditor(standardEditorId);
      EditorDescriptor instanceGraphicalEditor =
          (EditorDescriptor) editorReg.findEditor(graphicalEditorId);

      // If the editors aren't installed yet the reassociation isn't necessary
      if ((instanceEditor == null) || (instanceGraphicalEditor == null)) {
        // When either editor is not registered, the existing associations are left unchanged.
        return;
      }

      // Both editors are removed and re-added so that their default flag can change. Afterwards
      // exactly one of them is the default for the content type.
      editorReg.removeExtension(null, new Object[] {instanceEditor, instanceGraphicalEditor});

      List<String> contentTypes = new ArrayList<String>();
      contentTypes.add("cern.fesa.plugin.content.instantiationClassContent");

      boolean graphicalEditorIsDefault =
          prefs.getBoolean("PREF_GRAPHICAL_EDITOR_AS_DEFAULT");
      
      // Re-add the instantiation editor with the setting of graphical editor
      editorReg.addEditorFromPlugin(instanceEditor, new ArrayList<String>(), new ArrayList<String>(),
          contentTypes, !graphicalEditorIsDefault);
      
      // Re-add the graphical instantiation editor with the setting of graphical editor
      editorReg.addEditorFromPlugin(instanceGraphicalEditor, new ArrayList<String>(),
          new ArrayList<String>(), contentTypes, graphicalEditorIsDefault);

      // Without this save, the new associations would not be persisted.
      editorReg.saveAssociations();
    } catch (Exception e) {
      LOGGER.error("Error updating the default instantiation editor at startup");
      e.printStackTrace();
    }
  }
}
