// Stand-in for Eclipse CDT, with only the members the FESA plug-in calls (see stubs/cdt/plugin.xml).
package org.eclipse.cdt.managedbuilder.core;

/**
 * A tool (e.g. a compiler) and its options; a tool inherits the options of its super classes.
 */
public interface ITool {

  /**
   * @param id an option id
   * @return the first option of this tool, else of its nearest super class, that is or derives from the
   *         option of that id; null when there is none
   */
  IOption getOptionBySuperClassId(String id);

  /**
   * Adds an option to this tool.
   *
   * @param superClass the option it derives from
   * @param id its id
   * @param name its name
   * @param isExtensionElement true for a definition option, which is not stored with the project
   * @return the new option
   */
  IOption createOption(IOption superClass, String id, String name, boolean isExtensionElement);
}
