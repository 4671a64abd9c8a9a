package cern.fesa.control.build;

/**
 * The build settings of FESA projects.
 */
public class BuildManager {

  private int numberOfThreads = Runtime.getRuntime().availableProcessors();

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
}
