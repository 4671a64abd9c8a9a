// Stand-in for Eclipse CDT, with only the members the FESA plug-in calls (see stubs/cdt/plugin.xml).
package org.eclipse.cdt.managedbuilder.core;

import java.util.ArrayList;
import java.util.List;

/**
 * The tools of a configuration.
 */
final class ToolChain implements IToolChain {

  final String id;

  final List<Tool> tools = new ArrayList<>();

  ToolChain(String id) {
    this.id = id;
  }

  /**
   * @return a new tool chain whose tools derive from this one's
   */
  ToolChain copy() {
    ToolChain copy = new ToolChain(ManagedBuildManager.calculateChildId(id, null));
    for (Tool tool : tools) {
      copy.tools.add(new Tool(ManagedBuildManager.calculateChildId(tool.id, null), tool.id));
    }
    return copy;
  }

  @Override
  public ITool[] getToolsBySuperClassId(String toolId) {
    return tools.stream().filter(tool -> tool.derivesFrom(toolId)).toArray(ITool[]::new);
  }
}
