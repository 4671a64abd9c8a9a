package cern.fesa.plugin.wizard.page;

import cern.fesa.control.build.BuildManager;
import cern.fesa.plugin.message.ErrorMessage;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.utils.service.ServiceLocator;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * Lets the user choose the CPUs a release is built for: one check box per CPU of the build settings,
 * all checked at first. The page is complete while at least one is checked.
 */
public class CpuSelectionPage extends WizardPage {

  private final List<Button> cpuButtons = new ArrayList<Button>();

  /**
   * Constructor.
   */
  public CpuSelectionPage() {
    super(Messages.get(Message.SELECT_CPU_TITLE));
    setTitle(Messages.get(Message.SELECT_CPU_TITLE));
    setDescription(Messages.get(Message.SELECT_CPU_DESCRIPTION));
  }

  @Override
  public void createControl(Composite parent) {
    Composite container = new Composite(parent, SWT.NONE);
    container.setLayout(new GridLayout(1, false));
    setControl(container);
    for (String cpu : ServiceLocator.getService(BuildManager.class).getCpuList()) {
      Button button = new Button(container, SWT.CHECK);
      button.setText(cpu);
      button.setSelection(true);
      button.addListener(SWT.Selection, event -> updateCompletion());
      cpuButtons.add(button);
    }
    updateCompletion();
  }

  private void updateCompletion() {
    boolean complete = !getSelectedCpus().isEmpty();
    setErrorMessage(complete ? null : Messages.getError(ErrorMessage.NO_CPU_SELECTED));
    setPageComplete(complete);
  }

  /**
   * @return the checked CPUs, in the order of the build settings
   */
  public List<String> getSelectedCpus() {
    List<String> cpus = new ArrayList<String>();
    for (Button button : cpuButtons) {
      if (button.getSelection()) {
        cpus.add(button.getText());
      }
    }
    return cpus;
  }
}
