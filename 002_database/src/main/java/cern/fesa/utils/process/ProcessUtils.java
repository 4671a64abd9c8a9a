package cern.fesa.utils.process;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Runs external commands.
 */
public final class ProcessUtils {

  private ProcessUtils() {
  }

  /**
   * Starts a shell command in a folder.
   * @param command the command line
   * @param workingDirectory the folder it runs in
   * @return the command's output (standard output and error)
   */
  public static InputStream processOutput(String command, File workingDirectory) throws IOException {
    ProcessBuilder builder = new ProcessBuilder("/bin/sh", "-c", command);
    builder.directory(workingDirectory);
    builder.redirectErrorStream(true);
    return builder.start().getInputStream();
  }
}
