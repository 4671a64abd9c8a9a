/*
 * Collects the FESA files from the command's selection and, if there are any, hands them to a
 * background documentation synchronization job with the error-report dialog attached; an empty
 * selection does nothing.
 */
package cern.fesa.plugin.handler;

import cern.fesa.plugin.job.DocumentationSynchronizationJob;
import cern.fesa.plugin.popup.ErrorReportDialog;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;

/**
 * Handler for the documentation synchronization command.
 * 
 */
public class DocumentationSynchronizationHandler extends BaseHandler {
   /**
    * {@inheritDoc}
    */
   public Object execute(final ExecutionEvent event) throws ExecutionException {
      List<IFile> fesaFiles = retrieveFesaFiles(event);
      if (!fesaFiles.isEmpty()) {
         DocumentationSynchronizationJob job = new DocumentationSynchronizationJob(fesaFiles);
         // The failure report is attached before schedule(), so it is already in place when the
         // job starts.
         ErrorReportDialog.openErrorReportOnFailure(job);
         job.schedule();
      }
      return null;
   }
}
