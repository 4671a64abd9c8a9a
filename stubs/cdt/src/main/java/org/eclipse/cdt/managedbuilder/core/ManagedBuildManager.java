// Stand-in for Eclipse CDT, with only the members the FESA plug-in calls (see stubs/cdt/plugin.xml).
package org.eclipse.cdt.managedbuilder.core;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

/**
 * The managed build model: the build definitions contributed to the extension point
 * {@value #DEFINITIONS_POINT} (see its schema in this bundle), and each project's build info, kept in
 * memory and stored in the project's {@code .cproject} file.
 */
public final class ManagedBuildManager {

  private static final String DEFINITIONS_POINT = "org.eclipse.cdt.managedbuilder.core.buildDefinitions";

  /** Build info of the open projects, once created or loaded. */
  private static final Map<IProject, ManagedBuildInfo> BUILD_INFOS = new ConcurrentHashMap<>();

  static {
    // a project closed or deleted (and perhaps created anew) is read from its file again
    ResourcesPlugin.getWorkspace().addResourceChangeListener(event -> BUILD_INFOS.remove(event.getResource()),
        IResourceChangeEvent.PRE_CLOSE | IResourceChangeEvent.PRE_DELETE);
  }

  private ManagedBuildManager() {
  }

  /**
   * Creates empty build info for the resource's project, replacing its current one.
   *
   * @param resource the project
   * @return the new build info
   */
  public static IManagedBuildInfo createBuildInfo(IResource resource) {
    ManagedBuildInfo info = new ManagedBuildInfo(resource.getProject());
    BUILD_INFOS.put(resource.getProject(), info);
    return info;
  }

  /**
   * @param id project type id
   * @return the build definitions' project type, null when there is none
   */
  public static IProjectType getProjectType(String id) {
    return Definitions.INSTANCE.projectTypes.get(id);
  }

  /**
   * @param resource the project
   * @param type its project type
   * @return a new managed project without configurations
   * @throws BuildException when there is no project type
   */
  public static IManagedProject createManagedProject(IResource resource, IProjectType type)
      throws BuildException {
    if (type == null) {
      throw new BuildException("No build definitions project type for project " + resource.getName());
    }
    return new ManagedProject(((ProjectType) type).id);
  }

  /**
   * @param superId id of the element the new one derives from
   * @param suffix suffix of the new id, null for a random number
   * @return the id {@code superId.suffix}
   */
  public static String calculateChildId(String superId, String suffix) {
    return superId + "." + (suffix != null ? suffix : ThreadLocalRandom.current().nextInt(1 << 30));
  }

  /**
   * @param resource the project
   * @return true when the project has build info (in memory or in its {@code .cproject} file)
   */
  public static boolean canGetBuildInfo(IResource resource) {
    return getBuildInfo(resource) != null;
  }

  /**
   * @param resource the project
   * @return the project's build info, loaded from its {@code .cproject} file the first time; null when it
   *         has none or the file cannot be read (which is logged)
   */
  public static IManagedBuildInfo getBuildInfo(IResource resource) {
    IProject project = resource.getProject();
    ManagedBuildInfo info = BUILD_INFOS.get(project);
    if (info == null) {
      try {
        info = ManagedBuildInfo.load(project);
      } catch (CoreException e) {
        Platform.getLog(ManagedBuildManager.class).log(e.getStatus());
      }
      if (info != null) {
        ManagedBuildInfo current = BUILD_INFOS.putIfAbsent(project, info);
        info = current != null ? current : info;
      }
    }
    return info;
  }

  /**
   * Sets the value of a list option (e.g. include paths), replacing the former one.
   *
   * @param cfg the configuration holding the tool
   * @param holder the tool holding the option
   * @param option the option
   * @param value the new list
   * @return the option
   * @throws BuildException never here: list values need no conversion
   */
  public static IOption setOption(IConfiguration cfg, ITool holder, IOption option, String[] value)
      throws BuildException {
    ((Option) option).value = value.clone();
    return option;
  }

  /**
   * Writes the project's build info into its {@code .cproject} file.
   *
   * @param project the project
   * @param force unused: the file is written every time
   * @return true when written, false when the project has no build info or writing failed (logged)
   */
  public static boolean saveBuildInfo(IProject project, boolean force) {
    try {
      return storeBuildInfo(project);
    } catch (CoreException e) {
      Platform.getLog(ManagedBuildManager.class).log(e.getStatus());
      return false;
    }
  }

  /**
   * Writes the project's build info into its {@code .cproject} file.
   *
   * @return false when the project has no build info
   */
  static boolean storeBuildInfo(IProject project) throws CoreException {
    ManagedBuildInfo info = BUILD_INFOS.get(project);
    if (info == null) {
      return false;
    }
    info.store();
    return true;
  }

  /**
   * @return the build definitions' tool, null for a null id or when there is none
   */
  static Tool definitionTool(String id) {
    return id == null ? null : Definitions.INSTANCE.tools.get(id);
  }

  /**
   * @return the build definitions' option, null when there is none
   */
  static Option definitionOption(String id) {
    return Definitions.INSTANCE.options.get(id);
  }

  /**
   * The build definitions: project types (configuration, tool chain, tools) and tools, read once from the
   * extension registry. Tools name their super class by id; options carry none.
   */
  private static final class Definitions {

    static final Definitions INSTANCE = new Definitions();

    final Map<String, ProjectType> projectTypes = new HashMap<>();

    final Map<String, Tool> tools = new HashMap<>();

    final Map<String, Option> options = new HashMap<>();

    private Definitions() {
      for (IConfigurationElement element : Platform.getExtensionRegistry()
          .getConfigurationElementsFor(DEFINITIONS_POINT)) {
        if (element.getName().equals("tool")) {
          readTool(element);
        } else if (element.getName().equals("projectType")) {
          ProjectType type = new ProjectType(element.getAttribute("id"));
          for (IConfigurationElement configuration : element.getChildren("configuration")) {
            IConfigurationElement toolChainElement = configuration.getChildren("toolChain")[0];
            ToolChain toolChain = new ToolChain(toolChainElement.getAttribute("id"));
            for (IConfigurationElement tool : toolChainElement.getChildren("tool")) {
              toolChain.tools.add(readTool(tool));
            }
            type.configurations.put(configuration.getAttribute("id"),
                new Configuration(configuration.getAttribute("id"), configuration.getAttribute("name"),
                    toolChain));
          }
          projectTypes.put(type.id, type);
        }
      }
    }

    private Tool readTool(IConfigurationElement element) {
      Tool tool = new Tool(element.getAttribute("id"), element.getAttribute("superClass"));
      for (IConfigurationElement optionElement : element.getChildren("option")) {
        Option option = new Option(optionElement.getAttribute("id"), optionElement.getAttribute("name"), null,
            tool, true);
        tool.options.add(option);
        options.put(option.id, option);
      }
      tools.put(tool.id, tool);
      return tool;
    }
  }
}
