/*
 * Shows a table of the files a FESA job failed on and why. openErrorReportOnFailure must be called
 * before the job is scheduled: it adds a listener that reads the job's failures when the job ends
 * and, only if there are any, opens the dialog on the UI thread.
 */
package cern.fesa.plugin.popup;

import cern.fesa.plugin.job.BaseJob;

import java.util.Map;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Lists the FESA files an operation failed on, with the cause of each failure.
 */
public class ErrorReportDialog extends Dialog {

  /**
   * Kept by reference, so the rows show the map's entries as they are when the dialog area is
   * built.
   */
  private final Map<? extends IResource, ? extends Exception> failures;

  public ErrorReportDialog(Shell parent, Map<? extends IResource, ? extends Exception> failures) {
    super(parent);
    this.failures = failures;
  }

  /**
   * Has the report of the job's failures shown when the job ends with failures.
   * @param job a FESA job, before it is scheduled
   */
  public static void openErrorReportOnFailure(Job job) {
    job.addJobChangeListener(new JobChangeAdapter() {
      @Override
      public void done(IJobChangeEvent event) {
        // The job must be a BaseJob; any other Job makes this cast throw inside the listener.
        Map<IResource, Exception> failures = ((BaseJob) job).getFailures();
        if (!failures.isEmpty()) {
          // done runs on the job's thread, so the dialog is opened later on the UI thread and the
          // job does not wait for it.
          Display.getDefault().asyncExec(
              () -> new ErrorReportDialog(Display.getDefault().getActiveShell(), failures).open());
        }
      }
    });
  }

  @Override
  protected void configureShell(Shell shell) {
    super.configureShell(shell);
    shell.setText("FESA error report");
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    Composite area = (Composite) super.createDialogArea(parent);
    Table table = new Table(area, SWT.BORDER | SWT.FULL_SELECTION);
    table.setHeaderVisible(true);
    table.setLayoutData(new GridData(600, 200));
    new TableColumn(table, SWT.NONE).setText("File");
    new TableColumn(table, SWT.NONE).setText("Cause");
    for (Map.Entry<? extends IResource, ? extends Exception> failure : failures.entrySet()) {
      TableItem item = new TableItem(table, SWT.NONE);
      // String.valueOf turns a null exception message into the text "null", since setText cannot
      // take null.
      item.setText(new String[] {failure.getKey().getFullPath().toString(), String.valueOf(failure.getValue().getMessage())});
    }
    // The columns are packed after every row is added, so each fits its longest path or cause.
    for (TableColumn column : table.getColumns()) {
      column.pack();
    }
    return area;
  }

  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    // Only an OK button is added, and it is the default button.
    createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
  }
}
