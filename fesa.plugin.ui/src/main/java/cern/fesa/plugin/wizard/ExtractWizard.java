/*
 * Extracts instance files for the selected FESA documents through the DataBaseManager and opens
 * them in the instantiation editor. The pages pick an optional release environment and the
 * instantiation units, and getNextPage refreshes the unit list whenever the environment changes.
 * On finish, each selected definition of each input file gets a FEC directory from the
 * InstantiationManager. The DeviceData_<deploy unit>.instance file in it is extracted unless the
 * user refuses to overwrite an existing one, and the file is then opened. If anything was
 * extracted, a SynchronizationJob runs afterwards; per-file failures go to the inherited failures
 * map, which decides the wizard's result.
 */
package cern.fesa.plugin.wizard;

import cern.fesa.control.database.DataBaseManager;
import cern.fesa.control.instantiation.InstantiationDefinition;
import cern.fesa.control.instantiation.InstantiationManager;
import cern.fesa.control.release.ReleaseEnvironment;
import cern.fesa.control.release.ReleaseManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.plugin.job.SynchronizationJob;
import cern.fesa.plugin.message.ErrorMessage;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.plugin.wizard.page.InstantiationUnitSelectionPage;
import cern.fesa.utils.service.ServiceLocator;

import gsi.fesa.plugin.wizard.page.EnvironmentSelectionPage;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extract the instance files of the selected FESA documents from the selected
 * environment.
 */
public class ExtractWizard extends FesaFilesWizard {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExtractWizard.class);

    private EnvironmentSelectionPage environmentSelectionPage;
    private InstantiationUnitSelectionPage serverNameSelectionPage;
    /**
     * The environment the unit page was last refreshed for; it is null until the environment page
     * is first left, so that first move always triggers a refresh.
     */
    private ReleaseEnvironment lastSelectedReleaseEnvironment;

    /**
     * Constructor.
     * 
     * @param fesaFiles
     *            the selected FESA document file used as input for the wizard.
     */
    public ExtractWizard(List<IFile> fesaFiles) {
        super(fesaFiles);
    }

    @Override
    public void addPages() {
        List<ReleaseEnvironment> environments =
                ServiceLocator.getService(ReleaseManager.class).getReleaseEnvironments();

        // The environment page is added only when the ReleaseManager reports environments;
        // otherwise environmentSelectionPage stays null and the unit page is the only page.
        if (!environments.isEmpty()) {
            this.environmentSelectionPage =
                    new EnvironmentSelectionPage(environments);
            addPage(this.environmentSelectionPage);
        }
        this.serverNameSelectionPage = new InstantiationUnitSelectionPage(this.fesaFiles);
        addPage(this.serverNameSelectionPage);
    }

    @Override
    public IWizardPage getNextPage(IWizardPage page) {
        // When no environment page was added, the reference comparison fails before
        // getSelectedEnvironment is called, so no refresh happens.
        if (page == this.environmentSelectionPage
                && !this.environmentSelectionPage.getSelectedEnvironment()
                        .equals(this.lastSelectedReleaseEnvironment)) {
            this.lastSelectedReleaseEnvironment =
                    this.environmentSelectionPage.getSelectedEnvironment();
            // recompute the instantiations to be observed as they might be different
            // depending on the selected environment
            this.serverNameSelectionPage.refreshInstances();
        }
        // Navigation itself is left to the default page order.
        return super.getNextPage(page);
    }

    /**
     * Extracts the selected instantiations and opens them in the editor.
     * {@inheritDoc}
     */
    @Override
    public boolean performFinish() {
        try {
            // Runs on the UI thread (fork false) without a cancel option, which is why
            // MessageDialog and openEditor can be called directly from the loop.
            getContainer().run(false, false, new IRunnableWithProgress() {

                @Override
                public void run(IProgressMonitor monitor) throws InvocationTargetException,
                        InterruptedException {
                    InstantiationManager instantiationManager =
                            ServiceLocator.getService(InstantiationManager.class);
                    DataBaseManager dataBaseManager =
                            ServiceLocator.getService(DataBaseManager.class);
                    try {
                        IWorkbenchPage page =
                                PlatformUI.getWorkbench().getActiveWorkbenchWindow()
                                        .getActivePage();
                        String message = Messages.get(Message.EXTRACT_PROCESS);
                        // whether at least one DeviceData_*.instance file was extracted
                        boolean instanceExtracted = false;
                        // Each input file is handled in turn with its own definitions from the
                        // selection page; a failure for one definition does not stop the others.
                        for (IFile fesaFile : ExtractWizard.this.fesaFiles) {
                            IProject project = fesaFile.getProject();

                            FesaDocument fesaDoc = new FesaDocument(fesaFile.getLocationURI());

                            List<InstantiationDefinition> defs =
                                    ExtractWizard.this.serverNameSelectionPage
                                            .getInstantiations(fesaFile);

                            // The monitor restarts for each input file with a total equal to that
                            // file's definition count; for example, three definitions give three
                            // units of WORK_UNIT.
                            monitor.beginTask(message + "...", defs.size());

                            for (InstantiationDefinition def : defs) {
                                try {
                                    monitor.setTaskName(message + " " + def.getServerName());
                                    // createFec returns the directory for the definition's FEC,
                                    // and the instance document is then addressed inside it as
                                    // "DeviceData_" plus the deploy unit name plus ".instance".
                                    File fec =
                                            instantiationManager.createFec(fesaDoc,
                                                    def.getFecName(), def.getFecConfig());
                                    FesaDocument instance =
                                            new FesaDocument(fec, "DeviceData_"
                                                    + def.getDeployUnitName() + ".instance");

                                    // Extraction runs when the file is absent or the user confirms
                                    // the overwrite. If the user declines, instance still refers
                                    // to the local file, so the existing file is opened unchanged
                                    // and instanceExtracted is not set.
                                    if (!instance.exists()
                                            || MessageDialog.openConfirm(ExtractWizard.this.getShell(),
                                                    Messages.getError(ErrorMessage.FILE_EXISTS),
                                                    Messages.getError(ErrorMessage.FILE_OVERWRITE,
                                                            instance.getName()))) {

                                        instance =
                                                dataBaseManager.extractInstantiation(def, fec);

                                        instanceExtracted = true;
                                    }

                                    // The project is refreshed after each definition so the
                                    // workspace sees a file just written to disk before it is
                                    // looked up below.
                                    project.refreshLocal(IResource.DEPTH_INFINITE, null);
                                    // A null result from extractInstantiation skips opening an
                                    // editor for this definition.
                                    if (instance != null) {
                                        // The editor file is looked up by the instance's name
                                        // under src/test/<FEC name> of the input file's project.
                                        IFile instanceFile =
                                                project.getFolder("src").getFolder("test")
                                                        .getFolder(def.getFecName())
                                                        .getFile(instance.getName());

                                        page.openEditor(
                                                        new FileEditorInput(instanceFile),
                                                        "cern.fesa.plugin.editor.instantiationClassEditor");
                                    }
                                } catch (PartInitException e) {
                                    // A failed editor open is only logged and not added to
                                    // failures, so on its own it does not make Finish return
                                    // false.
                                    LOGGER.error(
                                            "Could not open instance file in the editor.", e);
                                } catch (Exception e) {
                                    // Other errors are stored against the input file; the map
                                    // keeps one exception per resource, so a later failure for the
                                    // same file replaces an earlier one.
                                    ExtractWizard.this.failures.put(fesaFile, e);
                                }
                                // Progress advances whether the definition succeeded or failed.
                                monitor.worked(WORK_UNIT);
                            }
                        }
                        // Synchronization runs only when at least one file was actually extracted,
                        // and it runs at once with the same monitor instead of being scheduled.
                        if (instanceExtracted) {
                            SynchronizationJob synchJob =
                                    new SynchronizationJob(
                                            ExtractWizard.this.fesaFiles);
                            synchJob.runInWorkspace(monitor);
                        }
                    } catch (CoreException e) {
                        // A CoreException from synchronization is logged but not recorded as a
                        // failure.
                        LOGGER.error("Could not synchronize DU", e);
                    } finally {
                        monitor.done();
                    }
                }
            });
        } catch (Exception e) {
            // If run itself throws, the exception is recorded for every input file.
            for (IFile fesaFile : this.fesaFiles) {
                this.failures.put(fesaFile, e);
            }

        }
        // Returns true only when no failures were recorded; otherwise the error report is shown
        // and false is returned.
        return computeReturnCode();
    }
}
