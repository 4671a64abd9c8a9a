package cern.fesa.plugin.wizard;

import cern.fesa.model.type.ProjectType;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.plugin.wizard.page.FesaVersionSelectionPage;
import cern.fesa.plugin.wizard.page.ProjectCreationPage;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Base of the wizards that create a FESA project (File &gt; New): the project name page and the FESA
 * version page; subclasses add their own pages after them.
 */
public abstract class NewProjectWizard extends FesaWizard implements INewWizard {

  /** The page of the project name */
  protected ProjectCreationPage projectCreationPage;

  /** The page of the FESA version of the new project */
  protected FesaVersionSelectionPage fesaVersionSelectionPage;

  /**
   * The wizard runs the project configuration under its progress monitor.
   */
  protected NewProjectWizard() {
    setNeedsProgressMonitor(true);
  }

  /**
   * Names the wizard's window. {@inheritDoc}
   */
  @Override
  public void init(IWorkbench workbench, IStructuredSelection selection) {
    setWindowTitle(Messages.get(Message.NEW_PROJECT_TITLE));
  }

  /**
   * Adds the project name page and the FESA version page. {@inheritDoc}
   */
  @Override
  public void addPages() {
    projectCreationPage =
        new ProjectCreationPage(ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile(), getProjectType());
    fesaVersionSelectionPage = new FesaVersionSelectionPage();
    addPage(projectCreationPage);
    addPage(fesaVersionSelectionPage);
  }

  /**
   * @return the kind of project the wizard creates
   */
  protected abstract ProjectType getProjectType();
}
