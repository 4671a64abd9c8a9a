package cern.fesa.plugin.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The nature of FESA class projects, with the helpers that add and remove project natures.
 */
public class FesaProjectNature implements IProjectNature {

  /** The nature of FESA class projects */
  public static final String CLASS_NATURE_ID = "cern.fesa.plugin.core.fesaClassProjectNature";

  /** The C and C++ natures of CDT */
  private static final String[] CPP_NATURE_IDS = {"org.eclipse.cdt.core.cnature", "org.eclipse.cdt.core.ccnature"};

  private IProject project;

  @Override
  public void configure() throws CoreException {
    // The nature only marks the project; its build is configured by CDT (see CDTProjectManager).
  }

  @Override
  public void deconfigure() throws CoreException {
    // Nothing was configured.
  }

  @Override
  public IProject getProject() {
    return project;
  }

  @Override
  public void setProject(IProject project) {
    this.project = project;
  }

  /**
   * Adds the nature to the project, unless it has it already.
   */
  public static void addNature(IProject project, String natureId, IProgressMonitor monitor) throws CoreException {
    IProjectDescription description = project.getDescription();
    List<String> natures = new ArrayList<String>(Arrays.asList(description.getNatureIds()));
    if (!natures.contains(natureId)) {
      natures.add(natureId);
      description.setNatureIds(natures.toArray(new String[0]));
      project.setDescription(description, monitor);
    }
  }

  /**
   * Removes the nature from the project, if it has it.
   */
  public static void removeNature(IProject project, String natureId, IProgressMonitor monitor) throws CoreException {
    IProjectDescription description = project.getDescription();
    List<String> natures = new ArrayList<String>(Arrays.asList(description.getNatureIds()));
    if (natures.remove(natureId)) {
      description.setNatureIds(natures.toArray(new String[0]));
      project.setDescription(description, monitor);
    }
  }

  /**
   * Makes the project a C/C++ project.
   */
  public static void addCppNature(IProject project, IProgressMonitor monitor) throws CoreException {
    for (String natureId : CPP_NATURE_IDS) {
      addNature(project, natureId, monitor);
    }
  }

  /**
   * Makes the project no longer a C/C++ project.
   */
  public static void removeCppNature(IProject project, IProgressMonitor monitor) throws CoreException {
    for (int i = CPP_NATURE_IDS.length - 1; i >= 0; i--) {
      removeNature(project, CPP_NATURE_IDS[i], monitor);
    }
  }

  /**
   * Removes every nature of the project.
   */
  public static void removeAllNatures(IProject project, IProgressMonitor monitor) throws CoreException {
    IProjectDescription description = project.getDescription();
    description.setNatureIds(new String[0]);
    project.setDescription(description, monitor);
  }
}
