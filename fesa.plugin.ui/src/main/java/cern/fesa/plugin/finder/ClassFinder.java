package cern.fesa.plugin.finder;

import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;
import cern.fesa.utils.service.ServiceLocator;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the class designs of the workspace: {@code <Class>/src/<Class>.design} in the class project named after
 * the class.
 */
public class ClassFinder {

  private static final Logger LOGGER = LoggerFactory.getLogger(ClassFinder.class);

  /**
   * @param deployUnitName a deploy unit of the workspace
   * @param refresh true to read the class projects' src folders from disk first
   * @return the design files of its classes that are in the workspace, empty when the deploy unit is not
   * @throws FesaException when the deploy unit cannot be read
   */
  public Set<IFile> findDesignClassesByDeployUnitName(String deployUnitName, boolean refresh)
      throws FesaException {
    Set<IFile> designs = new LinkedHashSet<IFile>();
    IFile deployUnit = ServiceLocator.getService(DeployUnitFinder.class).findDeployUnit(deployUnitName);
    if (deployUnit == null) {
      LOGGER.warn("No deploy unit {} in the workspace", deployUnitName);
      return designs;
    }
    for (DesignClassHeader header : DeployUnitFinder.readDeployUnitFile(deployUnit).getClasses()) {
      IFile design = findDesignClassByName(header.getName(), refresh);
      if (design != null) {
        designs.add(design);
      } else {
        LOGGER.warn("The class {} of deploy unit {} is not in the workspace", header.getName(), deployUnitName);
      }
    }
    return designs;
  }

  /**
   * @param className a class name
   * @param refresh true to read the class project's src folder from disk first
   * @return the class's design file, null when the workspace has none
   */
  public IFile findDesignClassByName(String className, boolean refresh) {
    IFolder src = ResourcesPlugin.getWorkspace().getRoot().getProject(className).getFolder("src");
    if (refresh && src.getProject().isOpen()) {
      try {
        src.refreshLocal(IResource.DEPTH_ONE, null);
      } catch (CoreException e) {
        LOGGER.warn("Could not refresh {}: {}", src.getFullPath(), e.getMessage());
      }
    }
    IFile design = src.getFile(className + ".design");
    return design.exists() ? design : null;
  }
}
