package cern.fesa.plugin.message;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts of the plug-in in the chosen language.
 */
public final class Messages {

  private static final String MESSAGES = "cern.fesa.plugin.message.messages";
  private static final String ERRORS = "cern.fesa.plugin.message.errors";

  private static Locale locale = Locale.ENGLISH;

  private Messages() {
  }

  /**
   * @param newLocale the language of the texts
   */
  public static void setLocale(Locale newLocale) {
    locale = newLocale;
  }

  /**
   * @param key the text
   * @param args the values of the text's placeholders
   * @return the text
   */
  public static String get(Message key, Object... args) {
    return format(MESSAGES, key.name(), args);
  }

  /**
   * @param key the error text
   * @param args the values of the text's placeholders
   * @return the error text
   */
  public static String getError(ErrorMessage key, Object... args) {
    return format(ERRORS, key.name(), args);
  }

  private static String format(String bundle, String key, Object[] args) {
    try {
      String pattern = ResourceBundle.getBundle(bundle, locale, Messages.class.getClassLoader()).getString(key);
      return MessageFormat.format(pattern, args);
    } catch (MissingResourceException e) {
      return "!" + key + "!";
    }
  }
}
