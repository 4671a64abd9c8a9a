// Stand-in for Eclipse CDT, with only the members the FESA plug-in calls (see stubs/cdt/plugin.xml).
package org.eclipse.cdt.core.settings.model;

import org.eclipse.cdt.core.settings.model.extension.CConfigurationData;

/**
 * A build configuration of a C project description.
 */
public interface ICConfigurationDescription {

  /**
   * @return the build system's data of the configuration
   */
  CConfigurationData getConfigurationData();
}
