// Stand-in for Eclipse CDT, with only the members the FESA plug-in calls (see stubs/cdt/plugin.xml).
package org.eclipse.cdt.managedbuilder.core;

/**
 * The tools of a configuration.
 */
public interface IToolChain {

  /**
   * @param id a tool id
   * @return the tools that are, or derive (through their super classes) from, the tool of that id
   */
  ITool[] getToolsBySuperClassId(String id);
}
