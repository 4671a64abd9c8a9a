// Stand-in for Eclipse CDT, with only the members the FESA plug-in calls (see stubs/cdt/plugin.xml).
package org.eclipse.cdt.managedbuilder.core;

/**
 * A project type of the build definitions (extension point
 * {@code org.eclipse.cdt.managedbuilder.core.buildDefinitions}).
 */
public interface IProjectType {

  /**
   * @param id configuration id
   * @return the project type's configuration of that id, null when there is none
   */
  IConfiguration getConfiguration(String id);
}
