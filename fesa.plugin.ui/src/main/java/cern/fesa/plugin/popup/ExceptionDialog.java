package cern.fesa.plugin.popup;

import cern.fesa.plugin.core.Activator;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Display;

/**
 * Shows an exception to the user.
 */
public final class ExceptionDialog {

  private ExceptionDialog() {
  }

  /**
   * Opens an error dialog with the exception's message and cause.
   */
  public static void openException(Exception exception) {
    IStatus status = new Status(IStatus.ERROR, Activator.PLUGIN_ID, String.valueOf(exception.getMessage()), exception);
    Display.getDefault().syncExec(() -> ErrorDialog.openError(Display.getDefault().getActiveShell(), "FESA error",
        exception.getMessage(), status));
  }
}
