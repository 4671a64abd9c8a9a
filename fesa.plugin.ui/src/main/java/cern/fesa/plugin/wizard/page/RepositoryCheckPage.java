/*
 * Builds a release status page whose list holds remarks gathered once, when its control is
 * created. collectRemarks first checks, unless the lab parameter turns it off, that each distinct
 * project of the files exists in the repository. It then adds each file's lab warnings, prefixed
 * with the file name. The first remark becomes the page's warning message. With no remarks, an
 * information message says the check passed.
 */
package cern.fesa.plugin.wizard.page;

import cern.fesa.control.configuration.LabParameters;
import cern.fesa.control.repository.RepositoryManager;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.extensions.DefaultRepositoryCheckPageExtension;
import cern.fesa.plugin.message.ErrorMessage;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.utils.service.ServiceLocator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The status page before a release: whether the projects of the files are in the source repository
 * (unless the expert preference turns the check off) and the lab's warnings on each file. The remarks
 * are listed as a warning; they never keep the user from going on.
 */
public class RepositoryCheckPage extends WizardPage {

  private static final Logger LOGGER = LoggerFactory.getLogger(RepositoryCheckPage.class);

  /**
   * Read only by collectRemarks. The caller's list is kept as given, not copied.
   */
  private final List<IFile> fesaFiles;

  /**
   * Constructor.
   *
   * @param fesaFiles the files to release
   */
  public RepositoryCheckPage(List<IFile> fesaFiles) {
    super(Messages.get(Message.REPOSITORY_CHECK_TITLE));
    setTitle(Messages.get(Message.REPOSITORY_CHECK_TITLE));
    setDescription(Messages.get(Message.REPOSITORY_CHECK_DESCRIPTION));
    this.fesaFiles = fesaFiles;
  }

  @Override
  public void createControl(Composite parent) {
    Composite container = new Composite(parent, SWT.NONE);
    container.setLayout(new FillLayout());
    setControl(container);
    org.eclipse.swt.widgets.List remarkList =
        new org.eclipse.swt.widgets.List(container, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
    // The repository is contacted while the control is built, so the page's contents reflect the
    // state at that moment only.
    List<String> remarks = collectRemarks();
    for (String remark : remarks) {
      // Each remark is also logged as a warning, not only shown.
      LOGGER.warn(remark);
      remarkList.add(remark);
    }
    if (remarks.isEmpty()) {
      setMessage(Messages.get(Message.REPOSITORY_CHECK_PASSED), IMessageProvider.INFORMATION);
    } else {
      // Only the first remark fits the message area; the others are seen in the list.
      setMessage(remarks.get(0), IMessageProvider.WARNING);
    }
  }

  private List<String> collectRemarks() {
    List<String> remarks = new ArrayList<String>();
    // With the check off the repository is never contacted, but the lab warnings below are still
    // collected.
    if (LabParameters.DONT_CHECK_REPOSITORY) {
      remarks.add(Messages.getError(ErrorMessage.REPOSITORY_CHECK_TURNED_OFF));
    } else {
      // One entry per project, in order of first appearance. When two files share a project, the
      // later file's extension decides the type: for A.design then A.deploy in project P, P is
      // checked as a deploy unit project.
      Map<IProject, ProjectType> projects = new LinkedHashMap<IProject, ProjectType>();
      for (IFile file : fesaFiles) {
        projects.put(file.getProject(),
            "deploy".equals(file.getFileExtension()) ? ProjectType.DEPLOY_UNIT_PROJECT : ProjectType.CLASS_PROJECT);
      }
      RepositoryManager repository = ServiceLocator.getService(RepositoryManager.class);
      try {
        repository.connect();
        for (Map.Entry<IProject, ProjectType> project : projects.entrySet()) {
          String name = project.getKey().getName();
          // The repository is asked with the folder holding the project, its name and the derived
          // type.
          if (!repository.doesProjectExist(project.getKey().getLocation().toFile().getParentFile(), name,
              project.getValue())) {
            remarks.add(Messages.getError(ErrorMessage.PROJECT_NOT_IN_REPO, name));
          }
        }
      } catch (FesaException e) {
        // A single catch covers connect and the whole loop, so one failure ends the remaining
        // project checks. Remarks already added for missing projects stay.
        remarks.add(Messages.getError(ErrorMessage.REPOSITORY_UNREACHABLE, e.getMessage()));
      }
    }
    DefaultRepositoryCheckPageExtension extension = ServiceLocator.getService(DefaultRepositoryCheckPageExtension.class);
    for (IFile file : fesaFiles) {
      try {
        for (String warning : extension.getLabWarnings(PluginUtils.toFesaDocument(file))) {
          // Remarks read as "Demo.design: text". A file whose document or warnings fail to load
          // gets the exception message instead.
          remarks.add(file.getName() + ": " + warning);
        }
      } catch (FesaException e) {
        remarks.add(file.getName() + ": " + e.getMessage());
      }
    }
    return remarks;
  }
}
