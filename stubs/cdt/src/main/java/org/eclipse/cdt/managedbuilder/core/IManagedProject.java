// Stand-in for Eclipse CDT, with only the members the FESA plug-in calls (see stubs/cdt/plugin.xml).
package org.eclipse.cdt.managedbuilder.core;

/**
 * The configurations of a managed project, derived from those of its project type.
 */
public interface IManagedProject {

  /**
   * Adds a configuration copied from {@code parent}: its tool chain's tools get {@code parent}'s tools
   * as super classes.
   *
   * @param parent a configuration of the project type
   * @param id id of the new configuration
   * @return the new configuration
   */
  IConfiguration createConfiguration(IConfiguration parent, String id);
}
