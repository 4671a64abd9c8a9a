package cern.fesa.control.build;

/**
 * The build settings of FESA projects. The CPU list and the build options are set from
 * fesa-services.properties ({@code cern.fesa.control.build.BuildManager.cpuList=x86_64}).
 */
public class BuildManager {

  /** The make target that builds a project for one CPU (the targets are "all &lt;cpu&gt;") */
  public static final String MAKE_TARGET_BUILD = "all";
  /** The make target that removes the build results */
  public static final String MAKE_TARGET_CLEAN = "clean";

  private int numberOfThreads = Runtime.getRuntime().availableProcessors();
  private String[] cpuList = new String[0];
  private String buildOptions = "";

  /**
   * @param numberOfThreads the number of parallel make jobs; 0 or less keeps the number of processors
   */
  public void setNumberOfThreads(int numberOfThreads) {
    if (numberOfThreads > 0) {
      this.numberOfThreads = numberOfThreads;
    }
  }

  /**
   * @return the number of parallel make jobs
   */
  public int getNumberOfThreads() {
    return numberOfThreads;
  }

  /**
   * @param cpus the CPUs projects are built for, separated by commas, e.g. "x86_64,arm64"
   */
  public void setCpuList(String cpus) {
    cpuList = cpus.trim().isEmpty() ? new String[0] : cpus.trim().split("\\s*,\\s*");
  }

  /**
   * @return the CPUs projects are built for
   */
  public String[] getCpuList() {
    return cpuList.clone();
  }

  /**
   * @param options further make arguments of the build targets, e.g. "-k"
   */
  public void setBuildOptions(String options) {
    buildOptions = options.trim();
  }

  /**
   * @return further make arguments of the build targets, "" when there are none
   */
  public String getBuildOptions() {
    return buildOptions;
  }

  /**
   * @return the make target that builds a project, {@value #MAKE_TARGET_BUILD}
   */
  public String getMakeTargetBuild() {
    return MAKE_TARGET_BUILD;
  }

  /**
   * @return the make target that cleans a project, {@value #MAKE_TARGET_CLEAN}
   */
  public String getMakeTargetClean() {
    return MAKE_TARGET_CLEAN;
  }
}
