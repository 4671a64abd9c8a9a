package cern.fesa.plugin.core;

import cern.fesa.control.build.BuildManager;
import cern.fesa.control.resource.ClassProjectLocator;
import cern.fesa.control.version.VersionManager;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.FwkVersion;
import cern.fesa.utils.process.ProcessUtils;
import cern.fesa.utils.service.ServiceLocator;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.make.core.IMakeTarget;
import org.eclipse.cdt.make.core.IMakeTargetManager;
import org.eclipse.cdt.make.core.MakeCorePlugin;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IProjectType;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CDT project manager
 */
public abstract class CDTProjectManager {

  /**
   * Logger instance
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(CDTProjectManager.class);

  /**
   * Group 3 holds the path. For example, "-I ../Foo/include" gives "../Foo/include" and
   * "-isystem/usr/include" gives "/usr/include". Each find returns a single flag.
   */
  private static final String INCLUDE_PATTERN = "((-I|-isystem) *(\\S+))+"; //$NON-NLS-N$

  // Compiler command matched in the make output
  private static final String COMPILER = "g\\+\\+"; //$NON-NLS-N$

  /**
   * Command to simulate make
   */
  private static final String MAKE_DRY = "make -n "; //$NON-NLS-1$

  /**
   * Make target clean
   */
  private static final String CLEAN = "clean"; //$NON-NLS-1$

  /**
   * CDT make target (all)
   */
  public static final String MAKE_TARGET = "all"; //$NON-NLS-1$

  /**
   * CPU
   */
  public static final String CPU = "CPU="; //$NON-NLS-1$

  /**
   * Parallel build option (-j)
   */
  public static final String PARALLEL_BUILD_OPTION = "-j";

  /**
   * This method configures the CDT settings of a FESA project. 1. Creates the C project
   * description. 2. Configures the managed build configuration.
   * 
   * @param project Project to configure
   * @throws CoreException In case of failure
   * @throws BuildException In case of failure
   */
  public static void configureCDTSettings(IProject project) throws CoreException, BuildException {

    // false means an existing description is not loaded, so a new one is built and replaces it in
    // setProjectDescription below.
    ICProjectDescription description =
        CoreModel.getDefault().createProjectDescription(project, false);

    IManagedBuildInfo info = ManagedBuildManager.createBuildInfo(project);

    IProjectType projectType = ManagedBuildManager.getProjectType("cern.fesa.plugin.build.project"); //$NON-NLS-1$

    IManagedProject managedProject = ManagedBuildManager.createManagedProject(project, projectType);
    info.setManagedProject(managedProject);

    IConfiguration conf =
        projectType.getConfiguration("cern.fesa.plugin.build.configuration"); //$NON-NLS-1$

    // Derives a new child id from the template configuration id for the copy created below.
    String id = ManagedBuildManager.calculateChildId(conf.getId(), null);

    IConfiguration configuration = managedProject.createConfiguration(conf, id);

    description.createConfiguration("org.eclipse.cdt.managedbuilder.core.configurationDataProvider",
        configuration.getConfigurationData());

    // Nothing is applied to the project until this call.
    CoreModel.getDefault().setProjectDescription(project, description);

  }

  /**
   * Retrieves the include paths using (make -n <my-target>) and add them to the CoreModel
   * configured C compile options.
   * 
   * @param project Project to configure
   */
  public static void configureIncludes(IProject project) {
    // Dry-runs make for the first target that produces any output, takes the first compiler
    // command from that output, and replaces the compiler include paths with the ones that command
    // uses.
    String line = null;
    BufferedReader reader = null;
    try {

      BuildManager compilationManager = ServiceLocator.getService(BuildManager.class);
      String cpus[] = compilationManager.getCpuList();

      String targetCpu = "";

      IMakeTargetManager mgr = MakeCorePlugin.getDefault().getTargetManager();
      IMakeTarget[] targets = findTargets(project, cpus, mgr);

      if (targets.length == 0) {
        LOGGER.warn("Could not configure CDT project includes - target not found");
        return;
      }
      String makeDry = null;

      int cpuIndex = 0;
      for (IMakeTarget target : targets) {
        // findTargets skips the CPUs without a target, so the index moves on to this target's CPU
        while (!target.getName().endsWith(" " + cpus[cpuIndex])) {
          cpuIndex++;
        }
        String cpu = cpus[cpuIndex];

        // The default value is used when the target has no BUILD_TARGET attribute. For cpu "x86"
        // this runs "make -n CPU=x86".
        makeDry = MAKE_DRY
            + target.getBuildAttribute(IMakeTarget.BUILD_TARGET, CPU + cpu);
        if (reader != null) {
          reader.close();
        }
        InputStream stream = ProcessUtils.processOutput(makeDry, project.getLocation().toFile());
        reader = new BufferedReader(new InputStreamReader(stream));
        line = reader.readLine();
        // The first target whose dry run prints at least one line is chosen, and its CPU is later
        // used to find released includes.
        if (line != null) {
          targetCpu = cpus[cpuIndex];
          break;
        }
        cpuIndex++;
      }

      // Skip the output lines until the compiler command
      while (reader != null && line != null && !line.matches("\\S*" + COMPILER + ".*")) {
        line = reader.readLine();
      }
      if (reader != null) {
        reader.close();
      }

      // Reached when no dry run printed anything or no line held a compiler command. In every
      // other case targetCpu has been set.
      if (line == null) {
        LOGGER.warn("Could not configure CDT project includes. Executing {} failed", makeDry);
        return;
      }

      // Extract include directories from the command
      Pattern includePattern = Pattern.compile(INCLUDE_PATTERN);
      Matcher matcher = includePattern.matcher(line);

      // A set removes duplicate paths, so the stored order follows HashSet iteration rather than
      // the command line.
      Set<String> paths = new HashSet<String>();

      while (matcher.find()) {

        String path = matcher.group(3);

        File includePath = new File(path);
        // When an absolute path does not exist, each CPU is tried in place of every occurrence
        // of targetCpu. If none exists, the last path tried is still added.
        if (includePath.isAbsolute()) {
          // Fallback - replace CPU architecture
          int fallbackIndex = 0;
          while (!includePath.exists() && fallbackIndex < cpus.length) {
            String fallbackPath = path.replace(targetCpu, cpus[fallbackIndex]);
            includePath = new File(fallbackPath);
            fallbackIndex++;
          }
          paths.add(includePath.getPath());
        } else if (path.startsWith("../")) {
          // Relative location - search resources in workspace
          path = path.substring(2);
          String className = path.split("/")[1];
          // Get workspace location
          String workspacePath =
              "\"${workspace_loc:" + path + "}\""; //$NON-NLS-N$
          try {

            FesaEntity entity = PluginUtils.getFesaEntityFromProject(project);
            if (entity instanceof DesignClass) {

              // Look for the resource in workspace
              DesignClass designClass = (DesignClass) entity;
              List<DesignClassHeader> compositions = designClass.getCompositions();
              // Compositions in the workspace add the workspace path, and the set keeps only one
              // copy. The loop stops at the first released include path that exists for targetCpu.
              for (DesignClassHeader composedHeader : compositions) {
                if (PluginUtils.workspaceContainsProject(composedHeader.getName())) {
                  paths.add(workspacePath);
                } else {

                  File includeFile = ClassProjectLocator.getReleasedClassIncludePath(
                      composedHeader, targetCpu, className);

                  if ((includeFile != null) && (includeFile.exists())) {
                    paths.add(includeFile.getPath());
                    break;
                  }

                }
              }
            } else {
              paths.add(workspacePath);
            }

          } catch (FesaException e) {
            LOGGER.warn("Unable to get class compositions", e);
          }
        }
      }

      // Without build info, the CDT settings are created instead of adding the include paths
      if (!ManagedBuildManager.canGetBuildInfo(project)) {
        configureCDTSettings(project);
        return;
      }

      IManagedBuildInfo info = ManagedBuildManager.getBuildInfo(project);

      IConfiguration conf = info.getDefaultConfiguration();

      ITool compiler = getFesaCompiler(conf);

      // The settings are recreated and then reloaded so that the compiler comes from the new
      // configuration.
      if (compiler == null) {
        configureCDTSettings(project);

        // Reload
        info = ManagedBuildManager.getBuildInfo(project);
        conf = info.getDefaultConfiguration();
        compiler = getFesaCompiler(conf);
      }

      IOption includes = null;
      includes = compiler.getOptionBySuperClassId("gnu.cpp.compiler.option.include.paths");

      // An option still owned by a super-class tool is first copied as a child of this compiler,
      // so that the value is stored on this configuration's tool.
      if (!includes.getParent().equals(compiler)) {
        includes =
            compiler.createOption(includes, ManagedBuildManager.calculateChildId(includes.getId(),
                null), includes.getName(), false);
      }
      // Set the new include paths
      ManagedBuildManager.setOption(conf, compiler, includes,
          paths.toArray(new String[paths.size()]));

      // setOption above replaces the entire include list, and the save here persists it.
      ManagedBuildManager.saveBuildInfo(project, true);

    } catch (IOException | CoreException | BuildException e) {
      // Only the exception message is logged.
      LOGGER.error("Could not configure CDT project includes: {}", e.getMessage());
    }
  }

  /**
   * Finds CDT targets
   * 
   * @param project Project
   * @param cpus CPU list
   * @param mgr Make target manager
   * @return the build targets found for the given CPUs
   * @throws CoreException
   */
  private static IMakeTarget[] findTargets(IProject project, String[] cpus, IMakeTargetManager mgr)
          throws CoreException {
    // Target names are "<build target> <cpu>". CPUs without a target are skipped, so the result
    // can be shorter than cpus.
    List<IMakeTarget> result = new ArrayList<IMakeTarget>(cpus.length);
    for (String cpu : cpus) {
      IMakeTarget target =
              mgr.findTarget(project,
                      ServiceLocator.getService(BuildManager.class).getMakeTargetBuild() + " " //$NON-NLS-1$
                      + cpu); //$NON-NLS-1$ 
      if (target != null) {
        result.add(target);
      }
    }
    return result.toArray(new IMakeTarget[result.size()]);
  }

  /**
   * Returns the BUILD_TARGET parameter of the MAKE_TARGET target for the given cpu.
   * 
   * @param project Project
   * @param cpu CPU
   * @return the build arguments, null if the target cannot be retrieved
   */
  public static String getMakeTargetArguments(IProject project, String cpu) {
    IMakeTargetManager mgr = MakeCorePlugin.getDefault().getTargetManager();
    String targetName = CDTProjectManager.MAKE_TARGET + " " + cpu;
    try {
      IMakeTarget target = mgr.findTarget(project, targetName);
      // The default "" is returned when the target has no BUILD_TARGET attribute. null is returned
      // when there is no such target or on a CoreException.
      return target == null ? null : target.getBuildAttribute(IMakeTarget.BUILD_TARGET, ""); //$NON-NLS-N$
    } catch (CoreException e) {
      LOGGER.error("Unable to retrieve target " + targetName, e); //$NON-NLS-N$
      return null;
    }
  }

  /**
   * Configures make targets
   * 
   * @param project Project
   */
  public static void configureMakeTargets(IProject project) {

    if (project == null) {
      LOGGER.error("Configuring make targets for empty project not possible.");
      return;
    }

    BuildManager buildManager = ServiceLocator.getService(BuildManager.class);

    IMakeTargetManager mgr = MakeCorePlugin.getDefault().getTargetManager();

    String[] targetBuilders = mgr.getTargetBuilders(project);
    if (targetBuilders.length == 0) {
      LOGGER.error("Could not find CDT target builders.");
      return;
    }
    String targetBuilderID = mgr.getTargetBuilders(project)[0];

    String[] cpus = buildManager.getCpuList();
    int nbThreads = buildManager.getNumberOfThreads();
    String options = buildManager.getBuildOptions();

    try {
      List<IMakeTarget> targets = new ArrayList<IMakeTarget>(Arrays.asList(mgr.getTargets(project)));

      // List should never be empty
      if (targets.isEmpty()) {
        // Processing continues after this error, so the clean target is still created.
        LOGGER.error("Could not find CDT make targets.");
      }

      // Configure "clean" target
      if (!containsTarget(targets, buildManager.getMakeTargetClean())) {
        IMakeTarget t =
            mgr.createTarget(project, buildManager.getMakeTargetClean(), targetBuilderID);
        configureNewTarget(t, buildManager.getMakeTargetClean());
        targets.add(t);
      }

      VersionManager versionManager = ServiceLocator.getService(VersionManager.class);
      FesaEntity fesaEntity = PluginUtils.getFesaEntityFromProject(project);

      if (versionManager == null || fesaEntity == null) {
        LOGGER.error("Could not configure CDT make targets for project {}", project.getName());
        // Returning here skips setTargets, so a clean target created above is not stored.
        return;
      }

      // Configure FESA specific targets (e.g. all x86)
      FwkVersion fwkVersion = versionManager.getFwkVersionFromVersion(fesaEntity.getFesaVersion());

      for (String cpu : cpus) {

        // Skip CPUs not supported by the framework version
        if (!fwkVersion.isCpuCompatible(cpu)) {
          continue;
        }

        String targetname = buildManager.getMakeTargetBuild() + " " + cpu;

        if (!containsTarget(targets, targetname)) {
          IMakeTarget t = mgr.createTarget(project, targetname, targetBuilderID);
          if (t != null) {
            // With 4 threads, cpu "x86" and options "-k", the arguments are "-j4 CPU=x86 -k".
            configureNewTarget(t, PARALLEL_BUILD_OPTION + nbThreads + " " + CPU + cpu + " "
                + options);
            targets.add(t);
          }
        }
      }
      // Stores the full list, which holds both the existing and the newly created targets.
      mgr.setTargets(project, targets.toArray(new IMakeTarget[targets.size()]));

    } catch (CoreException e) {
      LOGGER.error("Could not configure CDT make targets: {}", e);
    } catch (FesaException e) {
      LOGGER.error("Could not configure CDT make targets: {}", e);
    }

  }

  /**
   * Returns true if a specified targets list contains given target
   * 
   * @param targets Targets list
   * @param targetName Name of the target to look for
   * @return true if a target with the given name is in the list
   */
  private static boolean containsTarget(List<IMakeTarget> targets, String targetName) {
    for (IMakeTarget target : targets) {
      if (target.getName().equals(targetName)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Configures a new target
   * 
   * @param target Newly created target
   * @param command Build command
   * @throws CoreException
   */
  private static void configureNewTarget(IMakeTarget target, String command) throws CoreException {

    // The default build command runs with the BUILD_TARGET attribute as its arguments.
    target.setUseDefaultBuildCmd(true);
    target.setBuildAttribute(IMakeTarget.BUILD_TARGET, command);
  }

  /**
   * Returns the FESA compiler in the given configuration, i.e. the first tool of the tool chain
   * whose super class is the FESA compiler.
   * 
   * @param configuration the configuration to get compiler from
   * @return the FESA compiler, null if not found
   */
  private static ITool getFesaCompiler(IConfiguration configuration) {
    IToolChain toolChain = configuration.getToolChain();
    ITool[] compilers = toolChain.getToolsBySuperClassId("cern.fesa.plugin.build.compiler");
    // Only the first matching tool is used.
    if (compilers.length == 0) {
      return null;
    }
    return compilers[0];
  }
}
