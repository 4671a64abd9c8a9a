/*
 * Creates device instance files for chosen FEC folders of a project and opens each one in the
 * instantiation editor. The constructor finds FEC folders under src/test and keeps them in a
 * name-to-folder map. Both the page setup and the finish step read that map. On finish, a runnable
 * asks for an instance name per selected FEC and confirms before overwriting an existing .instance
 * file. The InstantiationManager then creates the file from the deploy unit and the chosen
 * template, and the file is refreshed and opened. Failures per folder collect in the inherited
 * failures map, which computeReturnCode turns into the wizard's result.
 */
package cern.fesa.plugin.wizard;

import cern.fesa.control.instantiation.InstantiationManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.plugin.popup.InstanceNameDialog;
import cern.fesa.plugin.wizard.page.CreateInstancePage;
import cern.fesa.plugin.wizard.page.InstantiationTemplatePage;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Create instance (<deviceName>.instance file) in the selected FEC (fileMember).
 */
public class CreateInstanceWizard extends FesaFilesWizard {

    /** Logger. */
    private static final Logger LOGGER = LoggerFactory.getLogger(CreateInstanceWizard.class);

    private CreateInstancePage createInstancePage;

    private InstantiationTemplatePage instantiationTemplatePage;

    /**
     * Maps each FEC folder name under src/test to its folder. It is filled once in the
     * constructor, read by addPages for the page's choices, and read by performFinish to turn the
     * selected names back into folders.
     */
    private final Map<String, IFolder> fecs = new HashMap<String, IFolder>();

    /**
     * Constructor.
     * 
     * @param fesaFiles
     *            the selected FESA document file used as input for the wizard.
     */
    public CreateInstanceWizard(List<IFile> fesaFiles) {
        super(fesaFiles);

        // Only the first input file is used, so the list must hold at least one file; its project
        // decides where FECs are searched.
        IProject project = fesaFiles.get(0).getProject();
        IFolder testFolder = project.getFolder("src").getFolder("test");

        // If listing the folder fails, for example because src/test does not exist, the
        // CoreException is swallowed and the map stays empty, so the page offers no FECs.
        try {
            for (IResource resource : testFolder.members()) {
                // A subfolder counts as a FEC only if it holds a file named after itself plus
                // "Timing.xml"; for example, folder "fecA" needs "fecA/fecATiming.xml". Other
                // members are ignored.
                if (resource instanceof IFolder
                        && ((IFolder) resource)
                                .getFile(resource.getName() + "Timing.xml").exists()) {
                    this.fecs.put(resource.getName(), (IFolder) resource);
                }
            }
        } catch (CoreException e) {
        }
    }

    @Override
    public void addPages() {
        String projectName = fesaFiles.get(0).getProject().getName();
        // The keys come from a HashMap, so the names reach the page in no defined order.
        String[] fecnames = this.fecs.keySet().toArray(new String[this.fecs.size()]);
        this.createInstancePage = new CreateInstancePage(projectName, fecnames);

        String projectPath =
                this.fesaFiles.get(0).getProject().getLocation().toOSString();
        // Builds src/test with the platform separator, so the template page gets the absolute path
        // <project location>/src/test, the same folder the constructor scanned.
        String testFolder = new StringBuilder("src").append(File.separator).append("test").toString();
        this.instantiationTemplatePage =
                new InstantiationTemplatePage(new File(projectPath, testFolder)
                        .toString());

        addPage(this.createInstancePage);
        addPage(this.instantiationTemplatePage);
    }

    @Override
    public boolean performFinish() {
        try {
            // With fork false the runnable runs on the calling UI thread, which lets it open
            // dialogs and editors directly; with cancelable false no cancel is offered.
            getContainer().run(false, false, new IRunnableWithProgress() {

                // These fields are set when the anonymous runnable is built, before run is called,
                // so they capture the page's name and FEC selection at the moment Finish is
                // pressed.
                InstantiationManager manager =
                        ServiceLocator.getService(InstantiationManager.class);

                String instanceName =
                        CreateInstanceWizard.this.createInstancePage.getInstanceName();

                String[] fecNames =
                        CreateInstanceWizard.this.createInstancePage.getSelectedFecs();

                FesaDocument deployUnit =
                        new FesaDocument(
                                CreateInstanceWizard.this.fesaFiles.get(0).getLocationURI());

                @Override
                public void run(IProgressMonitor monitor)
                        throws InvocationTargetException, InterruptedException {
                    try {
                        // Total work equals the number of selected FECs; each FEC handled without
                        // an exception adds WORK_UNIT (1).
                        monitor.beginTask(Messages.get(Message.CREATE_INSTANCE_PROCESS),
                                this.fecNames.length);

                        IWorkbenchPage page =
                                PlatformUI.getWorkbench().getActiveWorkbenchWindow()
                                        .getActivePage();

                        // The same template document is used for every selected FEC.
                        FesaDocument baseInstance =
                                CreateInstanceWizard.this.instantiationTemplatePage
                                        .getInstanceToClone();

                        for (String fecName : this.fecNames) {
                            IFolder fec = CreateInstanceWizard.this.fecs.get(fecName);
                            try {
                                // The dialog is seeded with the current name and the FEC folder
                                // path ending in a separator. Because instanceName is a field, a
                                // name entered for one FEC becomes the default for the next.
                                InstanceNameDialog nameDialog =
                                        new InstanceNameDialog(this.instanceName, new StringBuilder(
                                                fec.getLocation().toOSString()).append(File.separator)
                                                .toString(), fecName);
                                // Cancelling the name dialog skips this FEC without recording a
                                // failure, though its progress unit is still counted.
                                if (nameDialog.open() == Window.OK) {
                                    this.instanceName = nameDialog.getName();
                                    String instanceFilePath =
                                            new StringBuilder(fec.getLocation().toOSString())
                                                    .append(File.separator).append(this.instanceName)
                                                    .append(".instance").toString();
                                    File existingFile = new File(instanceFilePath);
                                    boolean overwrite = false;
                                    boolean createNew = true;
                                    // When no file exists at the path, overwrite stays false and
                                    // createNew stays true, so a new file is created without
                                    // asking.
                                    if (existingFile.exists()) {
                                        StringBuilder message =
                                                new StringBuilder(
                                                        "Overwrite existing instance ");
                                        message.append(instanceFilePath);
                                        message.append("?");
                                        MessageDialog confirmDialog =
                                                new MessageDialog(null,
                                                        "Overwrite existing instance?", null,
                                                        message.toString(),
                                                        MessageDialog.CONFIRM, new String[] {
                                                                "Yes", "No" }, 0);
                                        confirmDialog.setBlockOnOpen(true);
                                        // Example: for an existing path, a result of 0 (Yes) sets
                                        // overwrite. Any other result clears createNew, so the
                                        // block below is skipped and the file is left as it is.
                                        int result = confirmDialog.open();
                                        //yes is the default button
                                        if (result == 0) {
                                            overwrite = true;
                                        } else {
                                            createNew = false;
                                        }
                                    }

                                    // The only skipped case is a declined overwrite, where both
                                    // flags are false.
                                    if (overwrite || createNew) {
                                        if (overwrite) {
                                            LOGGER.info(
                                                    "Overwriting existing instance file {} for FEC {}.",
                                                    instanceFilePath, fec.getName());
                                        }
                                        if (createNew) {
                                            LOGGER.info(
                                                    "Create new instance file {} for FEC {}.",
                                                    instanceFilePath, fec.getName());
                                        }
                                        FesaDocument newInstance;
                                        // createInstance writes the file into the FEC folder on
                                        // disk; the returned document's name is then used to find
                                        // that file in the workspace.
                                        newInstance =
                                                this.manager.createInstance(this.deployUnit, fec
                                                        .getLocation().toFile(), this.instanceName,
                                                        baseInstance);
                                        // Refreshing one level makes the workspace aware of the
                                        // file just written to disk, so the IFile below resolves
                                        // and the editor can open it.
                                        fec.refreshLocal(IResource.DEPTH_ONE, null);

                                        IFile instance = fec.getFile(newInstance.getName());
                                        page.openEditor(new FileEditorInput(instance),
                                                        "cern.fesa.plugin.editor.instantiationClassEditor");
                                    }
                                }
                                monitor.worked(WORK_UNIT);

                            } catch (Exception e) {
                                // Any failure for this FEC, including a failed editor open, is
                                // stored against the FEC folder and the loop moves on to the next
                                // name.
                                CreateInstanceWizard.this.failures.put(fec, e);
                            }
                        }
                        // After all FECs, the whole project is refreshed; a CoreException from
                        // this refresh is swallowed and monitor.done still runs.
                        CreateInstanceWizard.this.fesaFiles.get(0).getProject()
                                .refreshLocal(IResource.DEPTH_INFINITE, null);

                    } catch (CoreException e) {

                    } finally {
                        monitor.done();
                    }
                }
            });
        } catch (Exception e) {
            // If run itself throws, the same exception is recorded against every FEC folder the
            // constructor found, not only the selected ones.
            for (IResource fec : this.fecs.values()) {
                this.failures.put(fec, e);
            }
        }
        // Returns true when no failure was recorded; otherwise the error report is shown, the map
        // is cleared and false is returned, which keeps the wizard open.
        return computeReturnCode();
    }
}
