// Stand-in for Eclipse CDT, with only the members the FESA plug-in calls (see stubs/cdt/plugin.xml).
package org.eclipse.cdt.core.settings.model.extension;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

/**
 * The build system's side of a build configuration, which a C project description's configuration
 * wraps.
 */
public abstract class CConfigurationData {

  /**
   * @return the configuration id
   */
  public abstract String getId();

  /**
   * Stores the build system's settings behind this configuration in the project; called when a
   * description holding it is set on the project.
   *
   * @param project the project
   * @throws CoreException when the settings cannot be stored
   */
  public abstract void apply(IProject project) throws CoreException;
}
