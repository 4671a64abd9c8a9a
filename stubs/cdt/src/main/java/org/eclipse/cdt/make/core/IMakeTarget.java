// Stand-in for Eclipse CDT, with only the members the FESA plug-in calls (see stubs/cdt/plugin.xml).
package org.eclipse.cdt.make.core;

import org.eclipse.core.runtime.CoreException;

/**
 * A make target of a project: a name, the builder that runs it and its build attributes. Changes are
 * stored by {@link IMakeTargetManager#setTargets}.
 */
public interface IMakeTarget {

  /** Build attribute: the arguments given to make (e.g. {@code -j4 CPU=x86}). */
  String BUILD_TARGET = "org.eclipse.cdt.make.core.build.target";

  /**
   * @return the target name
   */
  String getName();

  /**
   * @param name attribute name, e.g. {@link #BUILD_TARGET}
   * @param defaultValue returned when the attribute is not set
   * @return the attribute value
   */
  String getBuildAttribute(String name, String defaultValue);

  /**
   * @param name attribute name, e.g. {@link #BUILD_TARGET}
   * @param value attribute value
   * @throws CoreException never here: changes are stored by {@link IMakeTargetManager#setTargets}
   */
  void setBuildAttribute(String name, String value) throws CoreException;

  /**
   * @param on true to run the builder's default build command (make) rather than a command of its own
   * @throws CoreException never here: changes are stored by {@link IMakeTargetManager#setTargets}
   */
  void setUseDefaultBuildCmd(boolean on) throws CoreException;
}
