/*
 * Schedules a single ListDBInfosJob over the FESA files from the event, with an error report that
 * opens on failure. Nothing is scheduled for an empty list, and execute returns null.
 */
package gsi.fesa.plugin.handler;

import cern.fesa.plugin.handler.BaseHandler;
import cern.fesa.plugin.popup.ErrorReportDialog;

import gsi.fesa.plugin.job.ListDBInfosJob;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;

/**
 * Handler for {@link ListDBInfosJob}.
 * 
 *
 */
public class ListDBInfos extends BaseHandler {
  @Override
  public Object execute(ExecutionEvent event) throws ExecutionException {
    List<IFile> fesaFiles = retrieveFesaFiles(event);

    if (!fesaFiles.isEmpty()) {
      final ListDBInfosJob job = new ListDBInfosJob(fesaFiles);
      ErrorReportDialog.openErrorReportOnFailure(job);
      job.schedule();
    }
    return null;
  }

}
