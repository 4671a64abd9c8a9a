package cern.fesa.plugin.finder;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.core.PluginUtils;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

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

  /**
   * @param designClass a class design
   * @param sameVersion true for the deploy units of this version of the class only, false for those of any
   *        version
   * @return the deploy-unit files of the workspace whose classes include the class, by deploy-unit name
   */
  public synchronized Set<IFile> findDeployUnitsForClass(DesignClass designClass, boolean sameVersion)
      throws FesaException {
    findLocalDeployUnitProjects();
    Set<IFile> deployUnits = new LinkedHashSet<IFile>();
    for (IFile file : new TreeMap<String, IFile>(localDeployUnits).values()) {
      try {
        for (DesignClassHeader header : readDeployUnitFile(file).getClasses()) {
          if (header.getName().equals(designClass.getName())
              && (!sameVersion || header.getVersion().equals(designClass.getVersion()))) {
            deployUnits.add(file);
          }
        }
      } catch (FesaException e) {
        LOGGER.warn("Could not read the deploy unit {}: {}", file.getFullPath(), e.getMessage());
      }
    }
    return deployUnits;
  }

  /**
   * @param name a deploy-unit name
   * @return the deploy-unit file of that name in the workspace, null when there is none
   */
  public synchronized IFile findDeployUnit(String name) {
    findLocalDeployUnitProjects();
    return localDeployUnits.get(name);
  }

  /**
   * @param file a deploy-unit file
   * @return its deploy unit
   * @throws FesaException when it cannot be read or is no deploy unit
   */
  public static DeployUnit readDeployUnitFile(IFile file) throws FesaException {
    FesaDocument document = PluginUtils.toFesaDocument(file);
    if (!document.isDeployUnit()) {
      throw new FesaException(file.getName() + " is not a deploy unit");
    }
    return document.read();
  }
}
