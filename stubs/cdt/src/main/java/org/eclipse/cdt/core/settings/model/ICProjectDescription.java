// Stand-in for Eclipse CDT, with only the members the FESA plug-in calls (see stubs/cdt/plugin.xml).
package org.eclipse.cdt.core.settings.model;

import org.eclipse.cdt.core.settings.model.extension.CConfigurationData;
import org.eclipse.core.runtime.CoreException;

/**
 * The C/C++ settings of a project: its build configurations. Changes apply when the description is set
 * through {@code CoreModel.setProjectDescription}.
 */
public interface ICProjectDescription {

  /**
   * Adds a configuration.
   *
   * @param buildSystemId id of the build system that owns the configuration (here always the managed
   *        builder's, whose data stores itself)
   * @param data the build system's data of the configuration
   * @return the new configuration
   * @throws CoreException when the configuration cannot be added
   */
  ICConfigurationDescription createConfiguration(String buildSystemId, CConfigurationData data)
      throws CoreException;

  /**
   * @return the configurations, in the order they were added
   */
  ICConfigurationDescription[] getConfigurations();
}
