/*
 * Wizard that gathers release settings for FESA files and starts a release job. addPages builds
 * the pages, adding FEC selection and release options only for deploy-unit files. performFinish
 * first collects lab-specific critical warnings through getConfirmationMessage and asks for
 * confirmation. It then switches the release environment and database, reads the optional pages
 * and schedules a ReleaseJob. The pages are kept in fields so performFinish and canFinish can read
 * them, and a null page means that step was not offered.
 */
package gsi.fesa.plugin.wizard;

import cern.fesa.control.database.DataBaseManager;
import cern.fesa.control.release.ReleaseEnvironment;
import cern.fesa.control.release.ReleaseManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.extensions.ReleaseWizardExtension;
import cern.fesa.plugin.job.ReleaseJob;
import cern.fesa.plugin.message.ErrorMessage;
import cern.fesa.plugin.message.Messages;
import cern.fesa.plugin.popup.ErrorReportDialog;
import cern.fesa.plugin.wizard.FesaFilesWizard;
import cern.fesa.plugin.wizard.page.CpuSelectionPage;
import cern.fesa.plugin.wizard.page.RepositoryCheckPage;
import cern.fesa.utils.service.ServiceLocator;

import gsi.fesa.plugin.wizard.page.EnvironmentSelectionPage;
import gsi.fesa.plugin.wizard.page.FecSelectionPage;
import gsi.fesa.plugin.wizard.page.ReleaseOptionPage;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.MessageDialog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReleaseWizard extends FesaFilesWizard {
	private RepositoryCheckPage repositoryCheckPage;
	private CpuSelectionPage cpuSelectionPage;
    private FecSelectionPage fecSelectionPage;
    private ReleaseOptionPage releaseOptionsPage;
    private EnvironmentSelectionPage environmentSelectionPage;
    
	/**
	 * Looked up once when the class loads and shared by all wizard instances.
	 */
	private static final ReleaseWizardExtension EXTENSION = ServiceLocator.getService(ReleaseWizardExtension.class);
	private static final Logger LOGGER = LoggerFactory.getLogger(ReleaseWizard.class);
	
	public ReleaseWizard(List<IFile> fesaFiles) {
		super(fesaFiles);
	}

	@Override
	public void addPages() {
		repositoryCheckPage = new RepositoryCheckPage(fesaFiles);
		
		cpuSelectionPage = new CpuSelectionPage();
		
        // Set to null so that, for files other than deploy units, performFinish and canFinish
        // treat these steps as absent.
        fecSelectionPage = null;
        releaseOptionsPage = null;
        
        List<ReleaseEnvironment> releaseEnvironments = ServiceLocator.getService(ReleaseManager.class).getReleaseEnvironments();
        environmentSelectionPage = new EnvironmentSelectionPage(releaseEnvironments);
        
		addPage(repositoryCheckPage);
        addPage(environmentSelectionPage);
		addPage(cpuSelectionPage);
		// Only the first file's extension decides, and the test is a substring match against
		// ".deploy", so an extension of "deploy" adds the FEC and option pages.
		if (".deploy".contains(fesaFiles.get(0).getFileExtension())) {
			fecSelectionPage = new FecSelectionPage(fesaFiles);
			releaseOptionsPage = new ReleaseOptionPage(fesaFiles);
			
			addPage(fecSelectionPage);
			addPage(releaseOptionsPage);
		}
	}
	
    @Override
    public boolean performFinish() {
    	
    	String confirmationMessage = getConfirmationMessage();
    	boolean confirmation = true;
    	// An empty message means no file reported a warning, so the dialog is skipped and the
    	// release goes ahead without asking.
    	if (! confirmationMessage.isEmpty()) {
    		String title = cern.fesa.plugin.message.Messages.getError(ErrorMessage.CLASS_VERSION_EXISTS);
    		confirmation = MessageDialog.openConfirm(getShell(), title, confirmationMessage + "\nAre you sure to continue?");
    	}
		
    	if (confirmation) {
    		
    		// Applies the environment shown on the page at finish time, database first and then
    		// the release manager, so the job runs against the radio button that is ticked now.
    		if (environmentSelectionPage != null) {
    			// Switch environment
    			ServiceLocator.getService(DataBaseManager.class).setReleaseDatabase(environmentSelectionPage.getSelectedEnvironment().getDatabaseEnvironment());
    			ServiceLocator.getService(ReleaseManager.class).setCurrentReleaseEnvironment(environmentSelectionPage.getSelectedEnvironment());
    			
    			LOGGER.info("Switching release environment to " + environmentSelectionPage.getSelectedEnvironment().getName());
    			
    			// change GUI colours
    			PluginUtils.adaptGUISettingsPerEnvironment(environmentSelectionPage.getSelectedEnvironment());
    		}
    		
	    	// Stays null when no FEC page was added, and the job receives it as null.
	    	List<String> selectedFECs = null;
	    	if (fecSelectionPage != null) {
	    		selectedFECs = fecSelectionPage.getSelectedFECs();
	    	}
	    	
	    	boolean rtUsage = false;
	    	if (releaseOptionsPage != null) {
	    		rtUsage = releaseOptionsPage.getRTUsage();
	    	}
	    	
	    	// script execution
	    	boolean customScriptAfterRelease = false;
	    	String customScriptPath = "";
	    	
	    	// timing script deployment
	    	boolean useCustomTimingScript = false;
	    	String customTimingScriptPath = "";
	    	
	    	// comfort functions
	    	boolean useComfortFunctions = false;
	    	
	    	if (releaseOptionsPage != null) {
	    		customScriptAfterRelease = releaseOptionsPage.getScriptUsage();
	    		// The script path is kept only when the script option is ticked; otherwise an
	    		// empty string goes to the job. The timing script path below is read whatever the
	    		// timing flag says, and the flag is passed along with it.
	    		customScriptPath = customScriptAfterRelease ? releaseOptionsPage.getScriptLocation() : "";
	    		
	    		// timing script
	    		useCustomTimingScript = releaseOptionsPage.getCustomTimingScriptUsage();
	    		customTimingScriptPath = releaseOptionsPage.getTimingScriptLocation();
	    		
	    		// get comfort function option
	    		useComfortFunctions = releaseOptionsPage.getComfortFunctionsUsage();
	    	}
	        ReleaseJob job = new ReleaseJob(fesaFiles, cpuSelectionPage.getSelectedCpus(), selectedFECs, rtUsage, customScriptPath, useCustomTimingScript, customTimingScriptPath, useComfortFunctions);
	        ErrorReportDialog.openErrorReportOnFailure(job);
	        job.schedule();
    	}

        // Returning false after a declined confirmation keeps the wizard open so the settings can
        // be changed.
        return confirmation;
    }
    
    /**
     * Collects lab-specific critical warnings per file as "project: " followed by each warning on
     * its own tab-indented line. Files without warnings add nothing. A FesaException prints its
     * stack trace and stands in for that file's warnings, so the release still asks to confirm.
     */
    public String getConfirmationMessage() {
    	StringBuilder message = new StringBuilder();

    	for (IFile fesaFile : fesaFiles) {
    		IProject project = fesaFile.getProject();
    		String projectName = project.getName();
			// The document is built from the file's location on disk, not from the workspace
			// resource.
			FesaDocument doc = new FesaDocument(fesaFile.getLocation().toFile());
    		
			try {
				String[] labWarnings = EXTENSION.getLabSpecificCriticalWarnings(doc);
				if (labWarnings != null && labWarnings.length > 0) {
					// A newline separates project blocks only after the first one; two projects p1
					// and p2 with warnings a and b give "p1: \n\ta\np2: \n\tb".
					message.append((message.length() > 0 ? "\n" : "") + projectName + ": ");
					for (String labWarning : labWarnings) {
						message.append("\n\t" + labWarning);
					}
				}
			} catch (FesaException e) {
				e.printStackTrace();
				message.append((message.length() > 0 ? "\n" : "") + projectName + ": \n\t" + e.getMessage());
			}
    	}
    	
    	return message.toString();
    }
    
    @Override
    public boolean canFinish() {
    	// A complete release options page is enough to allow finishing, whatever the state of the
    	// earlier pages; without that page the base wizard's rule applies.
    	if (releaseOptionsPage != null && releaseOptionsPage.isPageComplete()) {
    		return true;
    	} else
    		return super.canFinish();
    }
}
