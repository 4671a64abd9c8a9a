/*
 * Passes the selection's FESA files straight to a NavigatorJob and schedules it with the
 * error-report dialog attached. Unlike its sibling handlers, it schedules the job even when the
 * selection holds no files.
 */
package cern.fesa.plugin.handler;

import cern.fesa.plugin.job.NavigatorJob;
import cern.fesa.plugin.popup.ErrorReportDialog;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;

/**
 * Handler for the launch FESA Explorer command.
 * 
 *
 */
public class LaunchNavigatorHandler extends BaseHandler {
   /**
    * {@inheritDoc}
    */
   public Object execute(final ExecutionEvent event) throws ExecutionException {
      List<IFile> fesaFiles = retrieveFesaFiles(event);
      NavigatorJob job = new NavigatorJob(fesaFiles);
      ErrorReportDialog.openErrorReportOnFailure(job);
      job.schedule();
      return null;
   }
}
