/*
 * Schedules one UpateTimingInformationJob covering every FESA file from the event, with an error
 * report attached that opens on failure. No job is created for an empty selection, and execute
 * always returns null.
 */
package gsi.fesa.plugin.handler;

import cern.fesa.plugin.handler.BaseHandler;
import cern.fesa.plugin.popup.ErrorReportDialog;

import gsi.fesa.plugin.job.UpateTimingInformationJob;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;

/**
 * Handler for {@link UpateTimingInformationJob}.
 * 
 *
 */
public class UpdateTimingInformationHandler extends BaseHandler {

  @Override
  public Object execute(ExecutionEvent event) throws ExecutionException {
    List<IFile> fesaFiles = retrieveFesaFiles(event);
    if (!fesaFiles.isEmpty()) {
      final UpateTimingInformationJob job = new UpateTimingInformationJob(fesaFiles);
      ErrorReportDialog.openErrorReportOnFailure(job);
      job.schedule();
    }
    return null;
  }

}
