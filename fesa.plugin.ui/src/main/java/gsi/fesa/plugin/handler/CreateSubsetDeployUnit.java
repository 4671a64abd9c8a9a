/*
 * Takes the deploy unit files from the triggering event, traces each name and, if there is at
 * least one, schedules a single SubsetCreationJob over the list. It returns null immediately; the
 * subset creation itself runs as a background job.
 */
package gsi.fesa.plugin.handler;

import cern.fesa.plugin.handler.BaseHandler;
import cern.fesa.plugin.job.SubsetCreationJob;
import cern.fesa.plugin.popup.ErrorReportDialog;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler for {@link SubsetCreationJob} for DeployUnits.
 * 
 */
public class CreateSubsetDeployUnit extends BaseHandler {

  private static final Logger LOGGER = LoggerFactory.getLogger(CreateSubsetDeployUnit.class);

  @Override
  public Object execute(ExecutionEvent event) throws ExecutionException {
    List<IFile> fesaFiles = retrieveFesaFiles(event);
    
    String originalDesignFile = "";
    for (IFile f : fesaFiles) {
      originalDesignFile = f.getName();
      LOGGER.trace("Original FESA deploy-unit file: " + originalDesignFile);
    }
    
    if (!fesaFiles.isEmpty()) {
      final SubsetCreationJob job = new SubsetCreationJob(fesaFiles);
      // The error report is registered before the job is scheduled, so a fast failure is not
      // missed.
      ErrorReportDialog.openErrorReportOnFailure(job);
      job.schedule();
    }
    return null;
  }

}
