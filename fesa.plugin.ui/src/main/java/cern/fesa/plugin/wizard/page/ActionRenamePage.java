package cern.fesa.plugin.wizard.page;

import cern.fesa.plugin.message.ErrorMessage;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Wizard page asking for the new name of an action, under the rules of the action names.
 */
public class ActionRenamePage extends AbstractInsertionPage {

  private final String currentName;
  private final Set<String> actionNames;
  private Text name;

  /**
   * @param currentName the name of the action
   * @param actionNames the names of the actions of the class, taken
   */
  public ActionRenamePage(String currentName, Set<String> actionNames) {
    super(Messages.get(Message.RENAME_ACTION_TITLE));
    setTitle(Messages.get(Message.RENAME_ACTION_TITLE));
    setDescription(Messages.get(Message.RENAME_ACTION_DESCRIPTION, currentName));
    this.currentName = currentName;
    this.actionNames = actionNames;
  }

  @Override
  public void createControl(Composite parent) {
    Composite container = new Composite(parent, SWT.NONE);
    container.setLayout(new GridLayout(2, false));
    setControl(container);
    Label label = new Label(container, SWT.NONE);
    label.setText(Messages.get(Message.ACTION_NAME));
    name = new Text(container, SWT.BORDER);
    name.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    name.setText(currentName);
    name.setData("NAME_LABEL", label.getText());
    name.setData("NAME_MAX_LENGTH", 64);
    name.setData("NAME_REGEX", "[A-Z]([A-Za-z0-9_]|:{2})*");
    name.setData("NAME_EXISTING", actionNames);
    name.setData("NAME_ERROR", Messages.getError(ErrorMessage.NAME_EMPTY, label.getText()));
    name.addListener(SWT.Modify, this);
    checkPageComplete();
  }

  @Override
  protected Text[] getTexts() {
    return new Text[] {name};
  }

  /**
   * @return the new name
   */
  public String getNewName() {
    return name.getText();
  }
}
