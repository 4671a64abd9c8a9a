package cern.fesa.plugin.handler;

import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.extensions.DefaultOpenInShellHandlerExtension;
import cern.fesa.utils.service.ServiceLocator;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler for the open shell command: opens a terminal for each selected instance, with the command the open
 * shell extension (the lab's) builds for the instance and its FEC.
 */
public class OpenInShellHandler extends BaseHandler {

  private static final Logger LOGGER = LoggerFactory.getLogger(OpenInShellHandler.class);

  /**
   * Starts the terminal of each selected instance; a failure is logged and the next instance is handled.
   */
  @Override
  public Object execute(ExecutionEvent event) throws ExecutionException {
    DefaultOpenInShellHandlerExtension extension =
        ServiceLocator.getService(DefaultOpenInShellHandlerExtension.class);
    for (IFile instanceFile : retrieveFesaFiles(event)) {
      try {
        String fec = ((InstantiationClass) PluginUtils.toFesaDocument(instanceFile).read()).getFecName();
        String[] command = extension.getOpenInShellCommand(fec, instanceFile);
        if (command != null) {
          Runtime.getRuntime().exec(command);
        } else {
          LOGGER.error("No terminal command for {}", instanceFile.getName());
        }
      } catch (Exception e) {
        LOGGER.error("Could not open a shell for {}: {}", instanceFile.getName(), e.getMessage());
      }
    }
    return null;
  }
}
