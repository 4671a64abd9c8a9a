// Stand-in for Eclipse CDT, with only the members the FESA plug-in calls (see stubs/cdt/plugin.xml).
package org.eclipse.cdt.make.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.internal.core.CProjectFile;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.w3c.dom.Element;

/**
 * The make targets kept in the {@code .cproject} file's module {@value #MODULE_ID}, one {@code target}
 * element per target with the project-relative path of its folder.
 */
final class MakeTargetManager implements IMakeTargetManager {

  /** Id of the builder that runs make targets. */
  static final String MAKE_TARGET_BUILDER_ID = "org.eclipse.cdt.make.MakeTargetBuilder";

  /** Nature of C projects, which get the make target builder. */
  static final String C_NATURE_ID = "org.eclipse.cdt.core.cnature";

  static final String MODULE_ID = "org.eclipse.cdt.make.core.buildtargets";

  @Override
  public IMakeTarget findTarget(IContainer container, String name) throws CoreException {
    for (IMakeTarget target : getTargets(container)) {
      if (target.getName().equals(name)) {
        return target;
      }
    }
    return null;
  }

  @Override
  public IMakeTarget[] getTargets(IContainer container) throws CoreException {
    List<IMakeTarget> targets = new ArrayList<>();
    // Each call reads the file again and builds new target objects. CDT's manager instead keeps
    // each project's targets in memory after the first read. So here a target changed but not yet
    // passed to setTargets is not seen by a later findTarget or getTargets.
    Element module = CProjectFile.readModule(container.getProject(), MODULE_ID);
    if (module != null) {
      String path = container.getProjectRelativePath().toString();
      // Targets are read only as direct target children of the module. A file written by CDT,
      // which wraps its targets in a buildTargets element, therefore yields no targets here.
      for (Element element : CProjectFile.children(module, "target")) {
        if (element.getAttribute("path").equals(path)) {
          MakeTarget target = new MakeTarget(element.getAttribute("name"), element.getAttribute("builderId"));
          target.useDefaultBuildCmd = Boolean.parseBoolean(element.getAttribute("useDefaultCommand"));
          for (Element attribute : CProjectFile.children(element, "attribute")) {
            target.attributes.put(attribute.getAttribute("name"), attribute.getAttribute("value"));
          }
          targets.add(target);
        }
      }
    }
    return targets.toArray(new IMakeTarget[0]);
  }

  @Override
  public IMakeTarget createTarget(IProject project, String name, String targetBuilderId) {
    return new MakeTarget(name, targetBuilderId);
  }

  @Override
  public void setTargets(IContainer container, IMakeTarget[] targets) throws CoreException {
    String path = container.getProjectRelativePath().toString();
    CProjectFile.writeModule(container.getProject(), MODULE_ID, (old, module) -> {
      // the other folders' targets are kept
      if (old != null) {
        for (Element element : CProjectFile.children(old, "target")) {
          if (!element.getAttribute("path").equals(path)) {
            module.appendChild(element);
          }
        }
      }
      for (IMakeTarget target : targets) {
        MakeTarget makeTarget = (MakeTarget) target;
        Element element = CProjectFile.addChild(module, "target", "path", path, "name", makeTarget.name,
            "builderId", makeTarget.builderId, "useDefaultCommand",
            String.valueOf(makeTarget.useDefaultBuildCmd));
        makeTarget.attributes.forEach(
            (name, value) -> CProjectFile.addChild(element, "attribute", "name", name, "value", value));
      }
    });
  }

  @Override
  public String[] getTargetBuilders(IProject project) {
    try {
      return project.hasNature(C_NATURE_ID) ? new String[] {MAKE_TARGET_BUILDER_ID} : new String[0];
    } catch (CoreException e) {
      // a closed or missing project has no builders
      return new String[0];
    }
  }

  /** A make target. */
  private static final class MakeTarget implements IMakeTarget {

    private final String name;

    private final String builderId;

    private final Map<String, String> attributes = new LinkedHashMap<>();

    private boolean useDefaultBuildCmd;

    MakeTarget(String name, String builderId) {
      this.name = name;
      this.builderId = builderId;
    }

    @Override
    public String getName() {
      return name;
    }

    @Override
    public String getBuildAttribute(String attributeName, String defaultValue) {
      return attributes.getOrDefault(attributeName, defaultValue);
    }

    @Override
    public void setBuildAttribute(String attributeName, String value) {
      attributes.put(attributeName, value);
    }

    @Override
    public void setUseDefaultBuildCmd(boolean on) {
      useDefaultBuildCmd = on;
    }
  }
}
