package cern.fesa.plugin.wizard;

import cern.fesa.control.database.DataBaseManager;
import cern.fesa.control.release.ReleaseEnvironment;
import cern.fesa.control.release.ReleaseManager;
import cern.fesa.plugin.job.ExportJob;
import cern.fesa.plugin.popup.ErrorReportDialog;
import cern.fesa.utils.service.ServiceLocator;

import gsi.fesa.plugin.wizard.page.EnvironmentSelectionPage;

import java.util.List;

import org.eclipse.core.resources.IFile;

/**
 * Export a FESA project (Class project or Deploy unit project) in the FESA database.
 */
public class ExportWizard extends FesaFilesWizard {

    private EnvironmentSelectionPage environmentSelectionPage;

    /**
     * Constructor.
     * 
     * @param fesaFiles the design class or deploy unit selected for export.
     */
    public ExportWizard(List<IFile> fesaFiles) {
        super(fesaFiles);
    }

    @Override
    public void addPages() {
        List<ReleaseEnvironment> environments =
                ServiceLocator.getService(ReleaseManager.class).getReleaseEnvironments();
        // The page exists only when at least one environment is known. Otherwise it stays null and
        // Finish leaves the release database as it is.
        if (!environments.isEmpty()) {
            this.environmentSelectionPage =
                    new EnvironmentSelectionPage(environments);
            addPage(this.environmentSelectionPage);
        }
    }

    /**
     * Selects the release database, if any, and starts the export job.
     * {@inheritDoc}
     */
    @Override
    public boolean performFinish() {
        if (this.environmentSelectionPage != null) {
            ServiceLocator
                    .getService(DataBaseManager.class)
                    .setReleaseDatabase(
                            this.environmentSelectionPage.getSelectedEnvironment()
                                    .getDatabaseEnvironment());
        }
        ExportJob job = new ExportJob(this.fesaFiles);
        // Register the error report before scheduling so job failures are shown. Finish returns
        // true without waiting, and job errors never go through failures.
        ErrorReportDialog.openErrorReportOnFailure(job);
        job.schedule();
        return true;
    }
}
