// Stand-in for Eclipse CDT, with only the members the FESA plug-in calls (see stubs/cdt/plugin.xml).
package org.eclipse.cdt.core.model;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.extension.CConfigurationData;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

/**
 * The C model, as far as project descriptions go: setting a description makes the build system of each
 * of its configurations store its settings in the project. The description itself is not kept.
 */
public final class CoreModel {

  private static final CoreModel DEFAULT = new CoreModel();

  private CoreModel() {
  }

  /**
   * @return the shared instance
   */
  public static CoreModel getDefault() {
    return DEFAULT;
  }

  /**
   * Creates a description to be filled and then set on the project.
   *
   * @param project the project
   * @param loadIfExists whether to start from the project's current description; as descriptions are not
   *        kept, the new one is always empty
   * @return the new, empty description
   * @throws CoreException never here: the description is built in memory
   */
  public ICProjectDescription createProjectDescription(IProject project, boolean loadIfExists)
      throws CoreException {
    return new Description();
  }

  /**
   * Applies the description: each configuration's build system stores its settings in the project.
   *
   * @param project the project
   * @param des the description
   * @throws CoreException when a build system cannot store its settings
   */
  public void setProjectDescription(IProject project, ICProjectDescription des) throws CoreException {
    for (ICConfigurationDescription configuration : des.getConfigurations()) {
      configuration.getConfigurationData().apply(project);
    }
  }

  /** A description: the list of its configurations. */
  private static final class Description implements ICProjectDescription {

    private final List<ICConfigurationDescription> configurations = new ArrayList<>();

    @Override
    public ICConfigurationDescription createConfiguration(String buildSystemId, CConfigurationData data) {
      // the data knows how to store itself, so the build system id is not needed afterwards
      ICConfigurationDescription configuration = () -> data;
      configurations.add(configuration);
      return configuration;
    }

    @Override
    public ICConfigurationDescription[] getConfigurations() {
      return configurations.toArray(new ICConfigurationDescription[0]);
    }
  }
}
