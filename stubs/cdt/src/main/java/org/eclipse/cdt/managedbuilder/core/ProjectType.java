// Stand-in for Eclipse CDT, with only the members the FESA plug-in calls (see stubs/cdt/plugin.xml).
package org.eclipse.cdt.managedbuilder.core;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A project type of the build definitions and its configurations.
 */
final class ProjectType implements IProjectType {

  final String id;

  final Map<String, Configuration> configurations = new LinkedHashMap<>();

  ProjectType(String id) {
    this.id = id;
  }

  @Override
  public IConfiguration getConfiguration(String configurationId) {
    return configurations.get(configurationId);
  }
}
