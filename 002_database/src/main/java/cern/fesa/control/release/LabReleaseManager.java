package cern.fesa.control.release;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The lab's release manager.
 */
public class LabReleaseManager implements ReleaseManager {

  private final List<ReleaseEnvironment> environments = Collections.unmodifiableList(Arrays.asList(
      new ReleaseEnvironment("Development", "DEV_GSI"),
      new ReleaseEnvironment("Integration", "INT_GSI"),
      new ReleaseEnvironment("inUse", "SEMI_PRO_GSI"),
      new ReleaseEnvironment("Production", "PRO_GSI")));

  /** Development until the user chooses another environment */
  private ReleaseEnvironment currentEnvironment = environments.get(0);

  @Override
  public List<ReleaseEnvironment> getReleaseEnvironments() {
    return environments;
  }

  @Override
  public ReleaseEnvironment getCurrentReleaseEnvironment() {
    return currentEnvironment;
  }

  @Override
  public void setCurrentReleaseEnvironment(ReleaseEnvironment environment) {
    currentEnvironment = environment;
  }
}
