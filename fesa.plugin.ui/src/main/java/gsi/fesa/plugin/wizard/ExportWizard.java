/*
 * Wizard that asks the user to pick FECs for the given FESA files and, on finish, schedules a
 * background export job for those files and FECs.
 */
package gsi.fesa.plugin.wizard;

import cern.fesa.plugin.popup.ErrorReportDialog;
import cern.fesa.plugin.wizard.FesaFilesWizard;

import gsi.fesa.plugin.job.ExportAllJob;
import gsi.fesa.plugin.wizard.page.FecSelectionPage;

import java.util.List;

import org.eclipse.core.resources.IFile;

public class ExportWizard extends FesaFilesWizard {
	private FecSelectionPage fecSelectionPage;
	
	public ExportWizard(List<IFile> fesaFiles){
		super(fesaFiles);
	}
	
	@Override
	public void addPages() {
		fecSelectionPage = new FecSelectionPage(fesaFiles);
		addPage(fecSelectionPage);
	}
	
    @Override
    public boolean performFinish() {        
        ExportAllJob job = new ExportAllJob(fesaFiles, fecSelectionPage.getSelectedFECs());
        // The error report is registered before the job is scheduled; returning true closes the
        // wizard at once while the export runs in the background.
        ErrorReportDialog.openErrorReportOnFailure(job);
        job.schedule();
        return true;
    }
}
