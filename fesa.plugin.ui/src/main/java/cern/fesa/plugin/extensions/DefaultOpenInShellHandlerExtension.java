package cern.fesa.plugin.extensions;

import org.eclipse.core.resources.IFile;

/**
 * Builds the command that opens a terminal for an instance (the lab binds its own in fesa-services.properties).
 */
public class DefaultOpenInShellHandlerExtension {

  /**
   * @param fec the FEC of the instance
   * @param instanceFile the instance
   * @return the command line (program and arguments) of an xterm running a shell in the instance's folder
   */
  public String[] getOpenInShellCommand(String fec, IFile instanceFile) throws Exception {
    String folder = instanceFile.getLocation().toFile().getParent();
    return new String[] {"xterm", "-T", fec, "-e", "bash", "-c", "cd \"$0\" && exec bash", folder};
  }
}
