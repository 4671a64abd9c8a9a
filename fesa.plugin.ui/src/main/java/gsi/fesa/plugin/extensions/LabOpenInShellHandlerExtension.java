package gsi.fesa.plugin.extensions;

import cern.fesa.control.configuration.ConfigurationManager;
import cern.fesa.plugin.extensions.DefaultOpenInShellHandlerExtension;
import cern.fesa.utils.service.ServiceLocator;

import org.eclipse.core.resources.IFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the terminal command that opens a shell in the instance folder, running the
 * configured instance terminal command there.
 *
 */
public class LabOpenInShellHandlerExtension extends DefaultOpenInShellHandlerExtension {
  private static final Logger LOGGER = LoggerFactory
      .getLogger(LabOpenInShellHandlerExtension.class);
  private static String TERMINAL =  "/usr/bin/xterm";

  /**
   * Returns xterm arguments that run a bash -c script which echoes the instance folder (given
   * to bash as its own argument), enters it and runs the configured command. Returns null if
   * building the command throws.
   */
  @Override
  public String[] getOpenInShellCommand(String fec, IFile instanceFile) throws Exception {
     final ConfigurationManager cfgManager = ServiceLocator
          .getService(ConfigurationManager.class);

      String instanceFolderPath = instanceFile.getLocation().toFile().getParent();
        
        try {
        	
            LOGGER.trace("Default terminal is {}", TERMINAL);
            
            String cmd = cfgManager.getInstanceTerminalCommand();
        	// Only a non-empty command containing "root@" gets the FEC name appended. Any command
        	// is followed by "exec bash", which keeps the terminal open.
        	if (!cmd.isEmpty() && cmd.contains("root@")){
        		cmd += fec;
        	}
        	cmd += (cmd.isEmpty() ? "" : ";") + " exec bash";
        	
 			final String[] command = {TERMINAL, "-e", "bash", "-c", "echo \"$1\"; cd \"$1\";" + cmd, "bash", instanceFolderPath};
            
            LOGGER.info(
                    "Trying to run command {} in terminal in directory {}",
                    cmd,
                    instanceFolderPath);
            LOGGER.trace("Opening terminal with: " + String.join(" ", command)) ;
            return command;
          } catch (Exception e) {
            LOGGER.error(e.getMessage());
            e.printStackTrace();
            return null;
          }

  
  }
  
}
