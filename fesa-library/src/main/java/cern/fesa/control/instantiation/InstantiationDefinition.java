package cern.fesa.control.instantiation;

/**
 * Names an instantiation unit kept in the database: the server of a deploy unit on a FEC, the
 * deploy-unit version it was made for and the FEC's timing configuration (the content of
 * &lt;FEC&gt;Timing.xml).
 */
public class InstantiationDefinition {

  private final String deployUnitName;
  private final String fecName;
  private final String serverName;
  private final String version;
  private final String fecConfig;

  /**
   * @param deployUnitName the deploy unit
   * @param fecName the FEC
   * @param serverName the server, &lt;DU&gt;_&lt;executable&gt;.&lt;FEC&gt;
   * @param version the deploy-unit version
   * @param fecConfig the FEC's timing configuration, null when unknown
   */
  public InstantiationDefinition(String deployUnitName, String fecName, String serverName, String version,
      String fecConfig) {
    this.deployUnitName = deployUnitName;
    this.fecName = fecName;
    this.serverName = serverName;
    this.version = version;
    this.fecConfig = fecConfig;
  }

  public String getDeployUnitName() {
    return deployUnitName;
  }

  public String getFecName() {
    return fecName;
  }

  public String getServerName() {
    return serverName;
  }

  public String getVersion() {
    return version;
  }

  public String getFecConfig() {
    return fecConfig;
  }
}
