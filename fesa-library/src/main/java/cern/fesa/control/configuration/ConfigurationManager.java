package cern.fesa.control.configuration;

/**
 * The lab's configuration of the tools, set from fesa-services.properties.
 */
public class ConfigurationManager {

  private String instanceTerminalCommand = "";

  /**
   * @return the command run in a terminal opened in an instance folder; when it contains root@
   *         the FEC name is appended to it; empty for none
   */
  public String getInstanceTerminalCommand() {
    return instanceTerminalCommand;
  }

  /**
   * @param instanceTerminalCommand the command run in a terminal opened in an instance folder
   */
  public void setInstanceTerminalCommand(String instanceTerminalCommand) {
    this.instanceTerminalCommand = instanceTerminalCommand;
  }
}
