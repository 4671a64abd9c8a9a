package cern.fesa.plugin.test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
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
 * Drives wizards as the user does, on the UI thread: their dialog, the controls of their pages, Finish.
 */
public final class WizardDriver {

  private WizardDriver() {
  }

  /** @return the wizard's dialog, created (every page has its controls) but not opened; on the UI thread */
  public static WizardDialog create(IWizard wizard) {
    Shell shell = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell();
    WizardDialog dialog = new WizardDialog(shell, wizard);
    dialog.create();
    return dialog;
  }

  /**
   * Creates the wizard's dialog, makes the settings on its pages and presses Finish, on the UI thread,
   * pressing the default button of each dialog that opens meanwhile (e.g. name, overwrite, error report).
   * @return what Finish returned
   */
  public static boolean finish(IWizard wizard, Consumer<IWizardPage[]> settings) {
    AtomicBoolean finished = new AtomicBoolean();
    TestUtils.ui(() -> {
      Display display = Display.getCurrent();
      AtomicBoolean running = new AtomicBoolean(true);
      Runnable answer = new Runnable() {
        @Override
        public void run() {
          for (Shell shell : display.getShells()) {
            if (running.get() && shell.isVisible() && shell.getData() instanceof Dialog
                && shell.getDefaultButton() != null) {
              shell.getDefaultButton().notifyListeners(SWT.Selection, new Event());
            }
          }
          if (running.get()) {
            display.timerExec(100, this);
          }
        }
      };
      display.timerExec(100, answer);
      WizardDialog dialog = create(wizard);
      try {
        settings.accept(wizard.getPages());
        finished.set(wizard.performFinish());
      } finally {
        running.set(false);
        dialog.close();
      }
    });
    return finished.get();
  }

  /** @return the controls of the type under the root (the root included), in creation order */
  public static <T extends Control> List<T> controls(Control root, Class<T> type) {
    List<T> found = new ArrayList<T>();
    if (type.isInstance(root)) {
      found.add(type.cast(root));
    }
    for (Control child : root instanceof Composite ? ((Composite) root).getChildren() : new Control[0]) {
      found.addAll(controls(child, type));
    }
    return found;
  }

  /**
   * Clicks the button with the text under the root: a check box toggles, a radio button is chosen among its
   * siblings, then the button's listeners learn of the click.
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
}
