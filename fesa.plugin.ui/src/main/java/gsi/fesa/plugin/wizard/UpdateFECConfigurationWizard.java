/*
 * Reads three options from a single page and, on finish, schedules an optional database export and
 * then a FEC configuration update for the given files. Each job is set to open an error report if
 * it fails.
 */
package gsi.fesa.plugin.wizard;

import cern.fesa.plugin.job.ExportJob;
import cern.fesa.plugin.popup.ErrorReportDialog;
import cern.fesa.plugin.wizard.FesaFilesWizard;

import gsi.fesa.plugin.job.UpdateFECConfigurationJob;
import gsi.fesa.plugin.wizard.page.UpdateFECConfigurationPage;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateFECConfigurationWizard extends FesaFilesWizard { 
	private static final Logger LOGGER = LoggerFactory.getLogger(UpdateFECConfigurationWizard.class);
	/**
	 * Refers to the same list that was handed to the base constructor.
	 */
	private List<IFile> fesaFiles;
	/**
	 * Created in addPages and read in performFinish, so pages must be added before finishing.
	 */
	private UpdateFECConfigurationPage fesaUpdateFECConfigurationPage;

	public UpdateFECConfigurationWizard(List<IFile> fesaFiles){
		super(fesaFiles);
		this.fesaFiles = fesaFiles;
	}
	
	@Override
	public void addPages() {
		fesaUpdateFECConfigurationPage = new UpdateFECConfigurationPage();
		addPage(fesaUpdateFECConfigurationPage);
	}
	
    @Override
    public boolean performFinish() {
    	try {
	       	boolean exportToDB = fesaUpdateFECConfigurationPage.getExportToDatabase();
	       	boolean updateStartfile = fesaUpdateFECConfigurationPage.getUpdateStartfile();
	       	boolean updateFEXzipfile = fesaUpdateFECConfigurationPage.getUpdateFEXzipfile();
	       	// An empty file list schedules neither job. The database export, when chosen, is
	       	// scheduled before the FEC update job.
	       	if (exportToDB && !fesaFiles.isEmpty()) {
	       		ExportJob job = new ExportJob(fesaFiles);
		        ErrorReportDialog.openErrorReportOnFailure(job);
		        job.schedule();
	        }
	        if (! fesaFiles.isEmpty()) {
	        	// The start file and FEX zip choices go straight to this job, while the export
	        	// choice only decides whether the export job above is scheduled.
	        	UpdateFECConfigurationJob updateFECJob = new UpdateFECConfigurationJob(fesaFiles, updateStartfile, updateFEXzipfile);
	        	ErrorReportDialog.openErrorReportOnFailure(updateFECJob);
	        	updateFECJob.schedule();
	        }   	
    	} catch (Exception e) {
    		// Only the message is logged, and the result still comes from computeReturnCode.
    		LOGGER.error(e.getMessage());
    	}
        return computeReturnCode();
    }
}
