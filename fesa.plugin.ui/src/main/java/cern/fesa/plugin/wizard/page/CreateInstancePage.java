package cern.fesa.plugin.wizard.page;

import cern.fesa.plugin.message.ErrorMessage;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Lets the user name a new instance file (without extension; DeviceData_&lt;project&gt; at first) and check
 * the FECs of the deploy unit to create it in. The page is complete once the name is not empty and a
 * FEC is checked.
 */
public class CreateInstancePage extends WizardPage {

  private final String projectName;
  private final String[] fecNames;

  private Text nameText;
  private final List<Button> fecButtons = new ArrayList<Button>();

  /**
   * Constructor.
   *
   * @param projectName the deploy-unit project
   * @param fecNames the FECs of the project
   */
  public CreateInstancePage(String projectName, String[] fecNames) {
    super(Messages.get(Message.CREATE_INSTANCE_TITLE));
    setTitle(Messages.get(Message.CREATE_INSTANCE_TITLE));
    setDescription(Messages.get(Message.CREATE_INSTANCE_DESCRIPTION));
    this.projectName = projectName;
    this.fecNames = fecNames.clone();
    Arrays.sort(this.fecNames);
  }

  @Override
  public void createControl(Composite parent) {
    Composite container = new Composite(parent, SWT.NONE);
    container.setLayout(new GridLayout(2, false));
    setControl(container);

    new Label(container, SWT.NONE).setText(Messages.get(Message.INSTANCE));
    nameText = new Text(container, SWT.BORDER);
    nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    nameText.setText("DeviceData_" + projectName);
    nameText.addListener(SWT.Modify, event -> updateCompletion());

    Group fecGroup = new Group(container, SWT.NONE);
    fecGroup.setText(Messages.get(Message.FEC_NAME));
    fecGroup.setLayout(new GridLayout(1, false));
    GridData groupLayout = new GridData(SWT.FILL, SWT.FILL, true, true);
    groupLayout.horizontalSpan = 2;
    fecGroup.setLayoutData(groupLayout);
    for (String fecName : fecNames) {
      Button button = new Button(fecGroup, SWT.CHECK);
      button.setText(fecName);
      button.addListener(SWT.Selection, event -> updateCompletion());
      fecButtons.add(button);
    }
    updateCompletion();
  }

  private void updateCompletion() {
    String error = null;
    if (fecNames.length == 0) {
      error = Messages.getError(ErrorMessage.NO_FEC);
    } else if (getInstanceName().isEmpty()) {
      error = Messages.getError(ErrorMessage.NAME_EMPTY, Messages.get(Message.INSTANCE));
    } else if (getSelectedFecs().length == 0) {
      error = Messages.getError(ErrorMessage.NO_FEC_SELECTED);
    }
    setErrorMessage(error);
    setPageComplete(error == null);
  }

  /**
   * @return the name of the instance file, without extension
   */
  public String getInstanceName() {
    return nameText.getText().trim();
  }

  /**
   * @return the checked FECs
   */
  public String[] getSelectedFecs() {
    List<String> fecs = new ArrayList<String>();
    for (Button button : fecButtons) {
      if (button.getSelection()) {
        fecs.add(button.getText());
      }
    }
    return fecs.toArray(new String[fecs.size()]);
  }
}
