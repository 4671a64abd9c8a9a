// Stand-in for Eclipse CDT, with only the members the FESA plug-in calls (see stubs/cdt/plugin.xml).
package org.eclipse.cdt.managedbuilder.core;

import java.util.ArrayList;
import java.util.List;

/**
 * A tool: defined in the build definitions, or a project configuration's copy deriving from one.
 */
final class Tool implements ITool {

  final String id;

  /** Id of the build definitions tool it derives from, null for none. */
  final String superClassId;

  final List<Option> options = new ArrayList<>();

  Tool(String id, String superClassId) {
    this.id = id;
    this.superClassId = superClassId;
  }

  /**
   * @return true when this tool or one of its super classes has the id
   */
  boolean derivesFrom(String toolId) {
    for (Tool tool = this; tool != null; tool = ManagedBuildManager.definitionTool(tool.superClassId)) {
      if (tool.id.equals(toolId)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public IOption getOptionBySuperClassId(String optionId) {
    for (Tool tool = this; tool != null; tool = ManagedBuildManager.definitionTool(tool.superClassId)) {
      for (Option option : tool.options) {
        if (option.derivesFrom(optionId)) {
          return option;
        }
      }
    }
    return null;
  }

  @Override
  public IOption createOption(IOption superClass, String optionId, String name, boolean isExtensionElement) {
    Option option = new Option(optionId, name, (Option) superClass, this, isExtensionElement);
    options.add(option);
    return option;
  }
}
