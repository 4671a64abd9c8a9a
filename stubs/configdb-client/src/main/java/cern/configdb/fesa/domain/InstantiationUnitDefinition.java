// Stand-in for the lab's configuration-DB client (cern.configdb.fesa), which cannot be had here.
package cern.configdb.fesa.domain;

/**
 * Names a stored instantiation unit: the deploy unit, the FEC and the server it runs.
 */
public class InstantiationUnitDefinition {

  private final String deploymentUnitName;
  private final String fecName;
  private final String serverName;
  private final String deploymentUnitVersion;

  public InstantiationUnitDefinition(String deploymentUnitName, String fecName, String serverName,
      String deploymentUnitVersion) {
    this.deploymentUnitName = deploymentUnitName;
    this.fecName = fecName;
    this.serverName = serverName;
    this.deploymentUnitVersion = deploymentUnitVersion;
  }

  public String getDeploymentUnitName() {
    return deploymentUnitName;
  }

  public String getFecName() {
    return fecName;
  }

  public String getServerName() {
    return serverName;
  }

  public String getDeploymentUnitVersion() {
    return deploymentUnitVersion;
  }
}
