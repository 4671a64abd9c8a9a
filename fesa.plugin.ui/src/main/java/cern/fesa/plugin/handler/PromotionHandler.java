package cern.fesa.plugin.handler;

import cern.fesa.plugin.job.PromotionJob;
import cern.fesa.plugin.popup.ErrorReportDialog;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;

/**
 * Handler for the promote instances command.
 */
public class PromotionHandler extends BaseHandler {

  /**
   * Schedules one PromotionJob over the selected instance files; an empty selection schedules nothing.
   */
  @Override
  public Object execute(ExecutionEvent event) throws ExecutionException {
    List<IFile> fesaFiles = retrieveFesaFiles(event);
    if (!fesaFiles.isEmpty()) {
      PromotionJob job = new PromotionJob(fesaFiles);
      ErrorReportDialog.openErrorReportOnFailure(job);
      job.schedule();
    }
    return null;
  }
}
