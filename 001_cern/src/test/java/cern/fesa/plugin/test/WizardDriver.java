package cern.fesa.plugin.test;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Drives wizards as a user would, on the UI thread: their dialog, the controls of their pages, and the
 * dialogs that open while they finish.
 */
public final class WizardDriver {

  private WizardDriver() {
  }

  /**
   * @param wizard a wizard
   * @return its dialog, created (every page has its controls) but not opened
   */
  public static WizardDialog create(IWizard wizard) {
    WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell(), wizard);
    dialog.create();
    return dialog;
  }

  /**
   * @return the controls of the type under the root (the root included), in creation order
   */
  public static <T extends Control> List<T> controls(Control root, Class<T> type) {
    List<T> found = new ArrayList<T>();
    if (type.isInstance(root)) {
      found.add(type.cast(root));
    }
    if (root instanceof Composite) {
      for (Control child : ((Composite) root).getChildren()) {
        found.addAll(controls(child, type));
      }
    }
    return found;
  }

  /**
   * Clicks the button under the root that has the text: a check box changes state, a radio button is
   * chosen among its siblings, then the button's listeners learn of the click.
   */
  public static void click(Control root, String text) {
    for (Button button : controls(root, Button.class)) {
      if (text.equals(button.getText())) {
        if ((button.getStyle() & SWT.CHECK) != 0) {
          button.setSelection(!button.getSelection());
        } else if ((button.getStyle() & SWT.RADIO) != 0) {
          for (Control sibling : button.getParent().getChildren()) {
            if (sibling instanceof Button && (sibling.getStyle() & SWT.RADIO) != 0) {
              ((Button) sibling).setSelection(sibling == button);
            }
          }
        }
        button.notifyListeners(SWT.Selection, new Event());
        return;
      }
    }
    throw new AssertionError("No button " + text);
  }

  /**
   * Runs the code on the UI thread, pressing the default button of each dialog that opens meanwhile.
   * @return the titles of those dialogs
   */
  public static List<String> answeringDialogs(Runnable code) {
    List<String> answered = new ArrayList<String>();
    TestUtils.ui(() -> {
      Display display = Display.getCurrent();
      boolean[] running = {true};
      Runnable poll = new Runnable() {
        @Override
        public void run() {
          for (Shell shell : display.getShells()) {
            if (running[0] && shell.isVisible() && shell.getData() instanceof Dialog
                && shell.getDefaultButton() != null) {
              answered.add(shell.getText());
              shell.getDefaultButton().notifyListeners(SWT.Selection, new Event());
            }
          }
          if (running[0]) {
            display.timerExec(100, this);
          }
        }
      };
      display.timerExec(100, poll);
      try {
        code.run();
      } finally {
        running[0] = false;
      }
    });
    return answered;
  }
}
