package cern.fesa.plugin.wizard;

import cern.fesa.control.creation.FesaProjectCreator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.FileType;
import cern.fesa.model.type.ProjectType;
import cern.fesa.model.version.Version;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.plugin.popup.ExceptionDialog;
import cern.fesa.plugin.runnable.ConfigureProjectRunnable;
import cern.fesa.plugin.wizard.page.DesignClassTemplatePage;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Create a new Design Class project in the workspace, and create a basic design class file
 * in it, named as the project. If the user flag is set, also create a DU project with a
 * DU file containing the created class.
 */
public class NewClassProjectWizard extends NewProjectWizard {

    /** Logger. */
    private static final Logger LOGGER =
            LoggerFactory.getLogger(NewClassProjectWizard.class);

    private DesignClassTemplatePage designClassTemplatePage;

    /**
     * {@inheritDoc}
     */
    @Override
    public void addPages() {
        super.addPages();
        // projectCreationPage is built in super.addPages, so that call must come first.
        projectCreationPage.setDescription(Messages.get(Message.NEW_CLASS_PROJECT_DESCRIPTION));

        this.designClassTemplatePage = new DesignClassTemplatePage();
        addPage(this.designClassTemplatePage);
    }

    @Override
    protected ProjectType getProjectType() {
        return ProjectType.CLASS_PROJECT;
    }

    @Override
    public boolean canFinish() {
        // Finish is enabled only on the template page, even when earlier pages are already
        // complete.
        if (super.canFinish()) {
            if (getContainer().getCurrentPage() == this.designClassTemplatePage) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Create the project, the Design Class file and, if the flag is set, DU project
     * and file. {@inheritDoc}
     */
    @Override
    public boolean performFinish() {
        try {
            String className = projectCreationPage.getProjectName();
            Version fesaVersion = fesaVersionSelectionPage.getFesaVersion();
            IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
            // The project is named after the class.
            IProject project = workspaceRoot.getProject(className);
            File workspace = workspaceRoot.getLocation().toFile();
            FesaDocument template = this.designClassTemplatePage.getTemplate(fesaVersion);
            FesaDocument design =
                    FesaProjectCreator.createClassProject(className, fesaVersion, workspace,
                    		template);

            DesignClass fesaClass = (DesignClass) design.read();
            
            // Slot 0 holds the class project, slot 1 the DU project or null. The array is handed
            // to the share wizard.
            IProject[] projects = new IProject[2];
            projects[0]=project;
            try {
				// Configuration runs forked and cannot be cancelled. Its errors go to the catch at the
				// end (logged and shown), and the class file is not opened.
				getContainer().run(true, false, new ConfigureProjectRunnable(project, ProjectType.CLASS_PROJECT, projectCreationPage.isProjectShared()) );
			} catch (InvocationTargetException e) {
				throw new FesaException(e.getMessage(), e.getCause());
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

            PluginUtils.openInEditor(project.getFolder("src").getFile(design.getName()),
                    FileType.CLASS_FILE);

            // Check whether or not the class project should be shared.
            if (projectCreationPage.isProjectShared() && !this.designClassTemplatePage.getAutomaticDUCreation()) {
            	projects[0]=project;
            	projects[1]=null;
                PluginUtils.openGitShareProjectWizard(projects);
            }

            // Create the DU project if the flag is set.
            if (this.designClassTemplatePage.getAutomaticDUCreation()) {
                // E.g. class "MyClass" gives DU project "MyClass_DU".
                String deployUnitName = className + "_DU";
                FesaDocument deployUnit =
                        FesaProjectCreator.createDeployUnitProject(deployUnitName, fesaVersion,
                                workspace, fesaClass);

                IProject duproject =workspaceRoot.getProject(deployUnitName);
                try {
    				getContainer().run(true, false, new ConfigureProjectRunnable(duproject, ProjectType.DEPLOY_UNIT_PROJECT,projectCreationPage.isProjectShared()) );
    			} catch (InvocationTargetException e) {
    				throw new FesaException(e.getMessage(), e.getCause());
    			} catch (InterruptedException e) {
    				e.printStackTrace();
    			}
                try {
                    // Refresh the workspace root so the new DU project is visible before its file
                    // is opened. A failure is reported and creation goes on.
                    workspaceRoot.refreshLocal(IResource.DEPTH_ONE, null);
                } catch (Exception e) {
                    System.err.println(e.getMessage());
                    LOGGER.error(e.getMessage());
                    ExceptionDialog.openException(e);
                }
                PluginUtils.openInEditor(
                        duproject.getFolder("src").getFile(deployUnit.getName()),
                		FileType.DEPLOY_UNIT_FILE);

                if (this.projectCreationPage.isProjectShared()) {
                	projects[1]=duproject;
                    PluginUtils.openGitShareProjectWizard(projects);
                }
            }
        } catch (FesaException e) {
            LOGGER.error(e.getMessage(), e);
            ExceptionDialog.openException(e);
        }
        // Always true, so the wizard closes even after a FesaException.
        return true;
    }
}
