package cern.fesa.control.release;

import java.util.List;

/**
 * Releases FESA classes and deploy units and keeps the current release environment.
 */
public interface ReleaseManager {

  /**
   * @return the environments a release can go to
   */
  List<ReleaseEnvironment> getReleaseEnvironments();

  /**
   * @return the environment releases and exports currently go to
   */
  ReleaseEnvironment getCurrentReleaseEnvironment();

  /**
   * @param environment the environment releases and exports go to from now on
   */
  void setCurrentReleaseEnvironment(ReleaseEnvironment environment);
}
