package gsi.fesa.plugin.message;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts of the lab's plug-in parts.
 */
public final class MessagesGSI {

  private static final String MESSAGES = "gsi.fesa.plugin.message.messages";

  private MessagesGSI() {
  }

  /**
   * @param key the text
   * @param args the values of the text's placeholders
   * @return the text
   */
  public static String get(MessageGSI key, Object... args) {
    try {
      return MessageFormat.format(ResourceBundle.getBundle(MESSAGES, Locale.ENGLISH, MessagesGSI.class.getClassLoader())
          .getString(key.name()), args);
    } catch (MissingResourceException e) {
      return "!" + key.name() + "!";
    }
  }
}
