// Stand-in for Eclipse CDT, with only the members the FESA plug-in calls (see stubs/cdt/plugin.xml).
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.cdt.core.settings.model.extension.CConfigurationData;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

/**
 * A configuration: defined in a project type, or a managed project's copy of one.
 */
final class Configuration implements IConfiguration {

  final String id;

  final String name;

  final ToolChain toolChain;

  Configuration(String id, String name, ToolChain toolChain) {
    this.id = id;
    this.name = name;
    this.toolChain = toolChain;
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public CConfigurationData getConfigurationData() {
    return new CConfigurationData() {
      @Override
      public String getId() {
        return id;
      }

      @Override
      public void apply(IProject project) throws CoreException {
        ManagedBuildManager.storeBuildInfo(project);
      }
    };
  }

  @Override
  public IToolChain getToolChain() {
    return toolChain;
  }
}
