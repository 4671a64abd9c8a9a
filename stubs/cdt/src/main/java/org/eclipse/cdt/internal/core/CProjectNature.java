// Stand-in for Eclipse CDT, with only the members the FESA plug-in calls (see stubs/cdt/plugin.xml).
package org.eclipse.cdt.internal.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;

/**
 * The C nature ({@code org.eclipse.cdt.core.cnature}) and the C++ nature
 * ({@code org.eclipse.cdt.core.ccnature}). They only mark a project as a C/C++ project: the make target
 * manager offers its make target builder to projects with the C nature; nothing is added to the build spec.
 */
public class CProjectNature implements IProjectNature {

  private IProject project;

  @Override
  public void configure() {
    // nothing to set up: the nature id in the project description is the whole mark
  }

  @Override
  public void deconfigure() {
    // nothing was set up by configure()
  }

  @Override
  public IProject getProject() {
    return project;
  }

  @Override
  public void setProject(IProject project) {
    this.project = project;
  }
}
