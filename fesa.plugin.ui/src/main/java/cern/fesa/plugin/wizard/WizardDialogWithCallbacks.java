package cern.fesa.plugin.wizard;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * A wizard dialog telling its wizard when the user moves on to the next page, so the wizard can prepare that
 * page from the answers given so far.
 */
public class WizardDialogWithCallbacks extends WizardDialog {

  /**
   * What the dialog calls back.
   */
  public interface Callbacks {

    /**
     * Called when Next is pressed, before the next page is shown.
     * @param currentPage the page being left
     */
    void nextPressed(IWizardPage currentPage);
  }

  private final Callbacks callbacks;

  /**
   * @param parentShell the parent shell
   * @param wizard the wizard
   * @param callbacks what to call back
   */
  public WizardDialogWithCallbacks(Shell parentShell, IWizard wizard, Callbacks callbacks) {
    super(parentShell, wizard);
    this.callbacks = callbacks;
  }

  @Override
  protected void nextPressed() {
    callbacks.nextPressed(getCurrentPage());
    super.nextPressed();
  }
}
