// Stand-in for Eclipse CDT, with only the members the FESA plug-in calls (see stubs/cdt/plugin.xml).
package org.eclipse.cdt.managedbuilder.core;

import java.util.ArrayList;
import java.util.List;

/**
 * A project's configurations, of one project type.
 */
final class ManagedProject implements IManagedProject {

  /** Id of the project type. */
  final String projectTypeId;

  final List<Configuration> configurations = new ArrayList<>();

  ManagedProject(String projectTypeId) {
    this.projectTypeId = projectTypeId;
  }

  @Override
  public IConfiguration createConfiguration(IConfiguration parent, String id) {
    Configuration template = (Configuration) parent;
    Configuration configuration = new Configuration(id, template.name, template.toolChain.copy());
    configurations.add(configuration);
    return configuration;
  }
}
