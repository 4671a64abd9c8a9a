// Stand-in for Eclipse CDT, with only the members the FESA plug-in calls (see stubs/cdt/plugin.xml).
package org.eclipse.cdt.managedbuilder.core;

/**
 * A managed build model operation failed.
 */
public class BuildException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * @param message what failed
   */
  public BuildException(String message) {
    super(message);
  }
}
