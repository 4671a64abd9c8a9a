package cern.fesa.plugin.runnable;

import cern.fesa.control.synchronization.SynchronizerFactory;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.plugin.core.CDTProjectManager;
import cern.fesa.plugin.core.DeployUnitProjectNature;
import cern.fesa.plugin.core.FesaProjectNature;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.utils.file.FileUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Makes a FESA project written on disk (by FesaProjectCreator) a workspace project: created, open and
 * refreshed, with its FESA and C/C++ natures, its code synchronized (so that its Makefile exists) and its CDT
 * build configured (settings, make targets, include paths).
 */
public class ConfigureProjectRunnable implements IRunnableWithProgress {

  private static final Logger LOGGER = LoggerFactory.getLogger(ConfigureProjectRunnable.class);

  /** What a project shared in the repository does not keep: the build outputs of its Makefile */
  private static final String GIT_IGNORE = "build/\n";

  private final IProject project;
  private final ProjectType type;
  private final boolean shared;

  /**
   * @param project the project, in the workspace folder
   * @param type class or deploy-unit project
   * @param shared true when the project is to be shared in the repository: it gets a .gitignore of the build
   *        outputs
   */
  public ConfigureProjectRunnable(IProject project, ProjectType type, boolean shared) {
    this.project = project;
    this.type = type;
    this.shared = shared;
  }

  @Override
  public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
    SubMonitor progress =
        SubMonitor.convert(monitor, Messages.get(Message.CONFIGURING_PROJECT_NATURE_PROCESS), 5);
    try {
      if (!project.exists()) {
        project.create(progress.split(1));
      }
      project.open(progress.split(1));
      project.refreshLocal(IResource.DEPTH_INFINITE, progress.split(1));
      if (type == ProjectType.CLASS_PROJECT) {
        FesaProjectNature.addNature(project, FesaProjectNature.CLASS_NATURE_ID, progress.split(1));
        FesaProjectNature.addCppNature(project, null);
      } else {
        DeployUnitProjectNature.addDeployUnitNature(project, progress.split(1));
      }
      FesaDocument document = PluginUtils.getFesaDocumentFromProject(project);
      if (document == null) {
        throw new FesaException("Project " + project.getName() + " has no FESA document in its src folder");
      }
      FesaEntity entity = document.read();
      SynchronizerFactory.getInstance().getSynchronizer(entity.getFesaVersion()).synchronizeCode(document);
      if (shared) {
        File gitIgnore = new File(project.getLocation().toFile(), ".gitignore");
        if (!gitIgnore.exists()) {
          FileUtils.writeFile(gitIgnore, GIT_IGNORE);
        }
      }
      project.refreshLocal(IResource.DEPTH_INFINITE, progress.split(1));
      CDTProjectManager.configureCDTSettings(project);
      CDTProjectManager.configureMakeTargets(project);
      CDTProjectManager.configureIncludes(project);
      LOGGER.info("Project {} configured", project.getName());
    } catch (CoreException | BuildException | FesaException | IOException e) {
      throw new InvocationTargetException(e, "Could not configure project " + project.getName());
    }
  }
}
