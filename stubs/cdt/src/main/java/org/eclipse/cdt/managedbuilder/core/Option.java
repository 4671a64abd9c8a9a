// Stand-in for Eclipse CDT, with only the members the FESA plug-in calls (see stubs/cdt/plugin.xml).
package org.eclipse.cdt.managedbuilder.core;

/**
 * An option: defined in the build definitions, or created on a project's tool with a value.
 */
final class Option implements IOption {

  final String id;

  final String name;

  /** The option it derives from, null for none. */
  final Option superClass;

  final Tool parent;

  /** True for a build definitions option, which is not stored with the project. */
  final boolean extensionElement;

  /** The list value; null while not set. */
  String[] value;

  Option(String id, String name, Option superClass, Tool parent, boolean extensionElement) {
    this.id = id;
    this.name = name;
    this.superClass = superClass;
    this.parent = parent;
    this.extensionElement = extensionElement;
  }

  /**
   * @return true when this option or one of its super classes has the id
   */
  boolean derivesFrom(String optionId) {
    for (Option option = this; option != null; option = option.superClass) {
      if (option.id.equals(optionId)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public ITool getParent() {
    return parent;
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public String getName() {
    return name;
  }
}
