/*
 * Schedules one ExportSubsetJob for every FESA file from the event, with an error report attached
 * that opens if it fails. No job is created when the list is empty, and execute always returns
 * null.
 */
package gsi.fesa.plugin.handler;

import cern.fesa.plugin.handler.BaseHandler;
import cern.fesa.plugin.popup.ErrorReportDialog;

import gsi.fesa.plugin.job.ExportSubsetJob;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;

/**
 * This handler starts the {@link ExportSubsetJob} to export a {@link FesaDocument}.
 * 
 * 
 */
public class ExportSubset extends BaseHandler {

  @Override
  public Object execute(ExecutionEvent event) throws ExecutionException {
    List<IFile> fesaFiles = retrieveFesaFiles(event);
    if (!fesaFiles.isEmpty()) {
      final ExportSubsetJob job = new ExportSubsetJob(fesaFiles);
      ErrorReportDialog.openErrorReportOnFailure(job);
      job.schedule();
    }
    return null;
  }

}
