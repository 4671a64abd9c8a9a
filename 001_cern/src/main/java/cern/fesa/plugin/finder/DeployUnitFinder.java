package cern.fesa.plugin.finder;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the deploy units of the workspace: the {@code src/<DU>.deploy} files of its open projects.
 */
public class DeployUnitFinder {

  private static final Logger LOGGER = LoggerFactory.getLogger(DeployUnitFinder.class);

  /** The deploy-unit files of the workspace by deploy-unit name */
  private final Map<String, IFile> localDeployUnits = new HashMap<String, IFile>();

  /**
   * Indexes the deploy units of the open workspace projects.
   */
  public synchronized void findLocalDeployUnitProjects() {
    localDeployUnits.clear();
    for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
      IFolder src = project.getFolder("src");
      if (!project.isOpen() || !src.exists()) {
        continue;
      }
      try {
        for (IResource member : src.members()) {
          if (member instanceof IFile && "deploy".equals(member.getFileExtension())) {
            localDeployUnits.put(member.getFullPath().removeFileExtension().lastSegment(), (IFile) member);
          }
        }
      } catch (CoreException e) {
        LOGGER.warn("Could not look for deploy units in project {}", project.getName());
      }
    }
    LOGGER.debug("Deploy units in the workspace: {}", localDeployUnits.keySet());
  }
}
