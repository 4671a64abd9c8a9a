// Stand-in for Eclipse CDT, with only the members the FESA plug-in calls (see stubs/cdt/plugin.xml).
package org.eclipse.cdt.make.core;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

/**
 * Keeps the make targets of each project folder, stored in the project's {@code .cproject} file.
 */
public interface IMakeTargetManager {

  /**
   * @param container project or folder
   * @param name target name
   * @return the stored target of that name, null when there is none
   * @throws CoreException when the stored targets cannot be read
   */
  IMakeTarget findTarget(IContainer container, String name) throws CoreException;

  /**
   * @param container project or folder
   * @return the stored targets
   * @throws CoreException when the stored targets cannot be read
   */
  IMakeTarget[] getTargets(IContainer container) throws CoreException;

  /**
   * Creates a target; it is stored once passed to {@link #setTargets}.
   *
   * @param project the project
   * @param name target name
   * @param targetBuilderId id of the builder that runs it, one of {@link #getTargetBuilders}
   * @return the new target
   * @throws CoreException never here: creating stores nothing
   */
  IMakeTarget createTarget(IProject project, String name, String targetBuilderId) throws CoreException;

  /**
   * Stores the targets as the container's whole list.
   *
   * @param container project or folder
   * @param targets the targets
   * @throws CoreException when they cannot be stored
   */
  void setTargets(IContainer container, IMakeTarget[] targets) throws CoreException;

  /**
   * @param project a project
   * @return ids of the builders that can run make targets in the project: the make target builder for a
   *         project with the C nature, none otherwise
   */
  String[] getTargetBuilders(IProject project);
}
