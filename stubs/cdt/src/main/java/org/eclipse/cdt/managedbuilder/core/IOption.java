// Stand-in for Eclipse CDT, with only the members the FESA plug-in calls (see stubs/cdt/plugin.xml).
package org.eclipse.cdt.managedbuilder.core;

/**
 * An option of a tool, e.g. the include paths of a compiler.
 */
public interface IOption {

  /**
   * @return the tool holding the option
   */
  ITool getParent();

  /**
   * @return the id
   */
  String getId();

  /**
   * @return the name
   */
  String getName();
}
