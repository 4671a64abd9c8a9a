package cern.fesa.plugin.preference;

import cern.fesa.plugin.core.Activator;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import java.io.File;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.DirectoryFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preference page of the FESA log: its level and the folder of its file (fesa.log).
 */
public class LoggingPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

  /** The log folder used unless the user chooses another one */
  public static final String DEFAULT_LOG_DIRECTORY =
      System.getProperty("user.home") + File.separator + ".fesa" + File.separator + "log";

  /** The name of the log file, kept by the file appender of log4j.properties */
  public static final String LOG_FILE = "fesa.log";

  private static final String LEVEL = "fesaLog.level";
  private static final String DIRECTORY = "fesaLog.directory";
  private static final Level[] LEVELS = {Level.TRACE, Level.DEBUG, Level.INFO, Level.WARN, Level.ERROR};

  public LoggingPreferencePage() {
    super(GRID);
  }

  @Override
  public void init(IWorkbench workbench) {
    setPreferenceStore(Activator.getDefault().getPreferenceStore());
    setDescription(Messages.get(Message.LOGGING_DESCRIPTION));
  }

  @Override
  protected void createFieldEditors() {
    String[][] levels = new String[LEVELS.length][];
    for (int i = 0; i < LEVELS.length; i++) {
      levels[i] = new String[] {LEVELS[i].toString(), Integer.toString(LEVELS[i].toInt())};
    }
    addField(new ComboFieldEditor(LEVEL, Messages.get(Message.LOG_LEVEL), levels, getFieldEditorParent()));
    addField(new DirectoryFieldEditor(DIRECTORY, Messages.get(Message.LOG_DIRECTORY), getFieldEditorParent()));
  }

  @Override
  public boolean performOk() {
    boolean ok = super.performOk();
    Logger root = Logger.getRootLogger();
    root.setLevel(getlLevel(getPreferenceStore().getInt(LEVEL)));
    configureLogDirectory(root, new File(getPreferenceStore().getString(DIRECTORY)));
    return ok;
  }

  /**
   * @param level the integer value of a log4j level
   * @return the level, INFO for an unknown value
   */
  public static Level getlLevel(int level) {
    return Level.toLevel(level, Level.INFO);
  }

  /**
   * Moves the log file of the root logger to the given folder.
   * @param root the root logger
   * @param directory the new log folder
   */
  public static void configureLogDirectory(Logger root, File directory) {
    directory.mkdirs();
    System.setProperty(DIRECTORY, directory.getAbsolutePath());
    Appender appender = root.getAppender("file");
    if (appender instanceof FileAppender) {
      ((FileAppender) appender).setFile(new File(directory, LOG_FILE).getPath());
      ((FileAppender) appender).activateOptions();
    }
  }

  /**
   * Sets the defaults of the log preferences.
   */
  public static class Initializer extends AbstractPreferenceInitializer {
    @Override
    public void initializeDefaultPreferences() {
      IEclipsePreferences defaults = DefaultScope.INSTANCE.getNode(Activator.PLUGIN_ID);
      defaults.putInt(LEVEL, Level.INFO.toInt());
      defaults.put(DIRECTORY, DEFAULT_LOG_DIRECTORY);
    }
  }
}
