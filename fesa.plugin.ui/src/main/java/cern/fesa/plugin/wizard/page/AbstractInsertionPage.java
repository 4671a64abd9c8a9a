package cern.fesa.plugin.wizard.page;

import cern.fesa.plugin.message.ErrorMessage;
import cern.fesa.plugin.message.Messages;

import java.util.Set;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * A wizard page asking for names of new elements. Each name field states its rules as data of its Text:
 * NAME_LABEL (its label), NAME_ERROR (the message when it is empty), NAME_MAX_LENGTH, NAME_REGEX (the pattern
 * the whole name matches) and NAME_EXISTING (the names already taken). The page is complete when every enabled
 * field keeps its rules; otherwise it shows the first broken rule.
 */
public abstract class AbstractInsertionPage extends WizardPage implements Listener {

  protected AbstractInsertionPage(String pageName) {
    super(pageName);
  }

  /**
   * @return the name fields of the page
   */
  protected abstract Text[] getTexts();

  /**
   * Checks the names on each change of a field the page listens to.
   */
  @Override
  public void handleEvent(Event event) {
    checkPageComplete();
  }

  /**
   * Completes the page when the enabled name fields keep their rules, else shows the first broken rule.
   */
  protected void checkPageComplete() {
    String error = null;
    for (Text text : getTexts()) {
      if (text.isEnabled()) {
        error = check(text);
        if (error != null) {
          break;
        }
      }
    }
    setErrorMessage(error);
    setPageComplete(error == null);
  }

  /** @return the broken rule of the field, null when it keeps them */
  @SuppressWarnings("unchecked")
  private static String check(Text text) {
    String name = text.getText();
    String label = (String) text.getData("NAME_LABEL");
    String regex = (String) text.getData("NAME_REGEX");
    if (name.isEmpty()) {
      return (String) text.getData("NAME_ERROR");
    } else if (name.length() > (Integer) text.getData("NAME_MAX_LENGTH")) {
      return Messages.getError(ErrorMessage.NAME_TOO_LONG, label);
    } else if (!name.matches(regex)) {
      return Messages.getError(ErrorMessage.NAME_INCORRECT, label, regex);
    } else if (((Set<String>) text.getData("NAME_EXISTING")).contains(name)) {
      return Messages.getError(ErrorMessage.NAME_EXISTS, label, name);
    }
    return null;
  }
}
