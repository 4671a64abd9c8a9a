// Stand-in for Eclipse CDT, with only the members the FESA plug-in calls (see stubs/cdt/plugin.xml).
package org.eclipse.cdt.managedbuilder.core;

/**
 * The managed build settings of a project.
 */
public interface IManagedBuildInfo {

  /**
   * @param project the managed project holding the project's configurations
   */
  void setManagedProject(IManagedProject project);

  /**
   * @return the configuration the project builds with (its first one), null when it has none
   */
  IConfiguration getDefaultConfiguration();
}
