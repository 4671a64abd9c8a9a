// Stand-in for Eclipse CDT, with only the members the FESA plug-in calls (see stubs/cdt/plugin.xml).
package org.eclipse.cdt.managedbuilder.core;

import static org.eclipse.cdt.internal.core.CProjectFile.addChild;
import static org.eclipse.cdt.internal.core.CProjectFile.children;

import org.eclipse.cdt.internal.core.CProjectFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.w3c.dom.Element;

/**
 * A project's build info, stored in the {@code .cproject} file's module {@value #MODULE_ID}: its
 * configurations with their tools and the options set on them.
 */
final class ManagedBuildInfo implements IManagedBuildInfo {

  static final String MODULE_ID = "cdtBuildSystem";

  private final IProject project;

  private ManagedProject managedProject;

  ManagedBuildInfo(IProject project) {
    this.project = project;
  }

  @Override
  public void setManagedProject(IManagedProject managedProject) {
    this.managedProject = (ManagedProject) managedProject;
  }

  @Override
  public IConfiguration getDefaultConfiguration() {
    return managedProject == null || managedProject.configurations.isEmpty() ? null
        : managedProject.configurations.get(0);
  }

  /**
   * Writes the build info into the project's file.
   */
  void store() throws CoreException {
    CProjectFile.writeModule(project, MODULE_ID, (old, module) -> {
      if (managedProject == null) {
        return;
      }
      module.setAttribute("projectType", managedProject.projectTypeId);
      for (Configuration configuration : managedProject.configurations) {
        Element toolChain = addChild(addChild(module, "configuration", "id", configuration.id, "name",
            configuration.name), "toolChain", "id", configuration.toolChain.id);
        for (Tool tool : configuration.toolChain.tools) {
          Element toolElement = addChild(toolChain, "tool", "id", tool.id, "superClass", tool.superClassId);
          for (Option option : tool.options) {
            if (!option.extensionElement) {
              Element optionElement = addChild(toolElement, "option", "id", option.id, "name", option.name,
                  "superClass", option.superClass == null ? null : option.superClass.id);
              for (String value : option.value == null ? new String[0] : option.value) {
                addChild(optionElement, "listOptionValue", "value", value);
              }
            }
          }
        }
      }
    });
  }

  /**
   * @return the build info stored in the project's file, null when there is none
   */
  static ManagedBuildInfo load(IProject project) throws CoreException {
    Element module = CProjectFile.readModule(project, MODULE_ID);
    if (module == null) {
      return null;
    }
    ManagedBuildInfo info = new ManagedBuildInfo(project);
    // A managed project is set only when the module element itself has a projectType attribute.
    // CDT writes the project type on a project element inside this module and keeps configurations
    // in its settings module. So a file written by CDT loads here as build info without a managed
    // project, and getDefaultConfiguration then returns null.
    if (module.hasAttribute("projectType")) {
      info.managedProject = new ManagedProject(module.getAttribute("projectType"));
      for (Element configuration : children(module, "configuration")) {
        Element toolChainElement = children(configuration, "toolChain").get(0);
        ToolChain toolChain = new ToolChain(toolChainElement.getAttribute("id"));
        for (Element toolElement : children(toolChainElement, "tool")) {
          Tool tool = new Tool(toolElement.getAttribute("id"), toolElement.getAttribute("superClass"));
          for (Element optionElement : children(toolElement, "option")) {
            Option option = new Option(optionElement.getAttribute("id"), optionElement.getAttribute("name"),
                ManagedBuildManager.definitionOption(optionElement.getAttribute("superClass")), tool, false);
            option.value = children(optionElement, "listOptionValue").stream()
                .map(value -> value.getAttribute("value")).toArray(String[]::new);
            tool.options.add(option);
          }
          toolChain.tools.add(tool);
        }
        info.managedProject.configurations.add(new Configuration(configuration.getAttribute("id"),
            configuration.getAttribute("name"), toolChain));
      }
    }
    return info;
  }
}
