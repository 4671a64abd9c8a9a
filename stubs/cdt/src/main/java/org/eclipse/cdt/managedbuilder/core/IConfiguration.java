// Stand-in for Eclipse CDT, with only the members the FESA plug-in calls (see stubs/cdt/plugin.xml).
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.cdt.core.settings.model.extension.CConfigurationData;

/**
 * A build configuration: a tool chain.
 */
public interface IConfiguration {

  /**
   * @return the id
   */
  String getId();

  /**
   * @return the data to add this configuration to a C project description; setting the description
   *         stores the project's build info
   */
  CConfigurationData getConfigurationData();

  /**
   * @return the tool chain
   */
  IToolChain getToolChain();
}
