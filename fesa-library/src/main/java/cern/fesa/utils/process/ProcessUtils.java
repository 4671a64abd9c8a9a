package cern.fesa.utils.process;

import cern.fesa.model.exception.FesaException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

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

  /**
   * Runs a command in a folder and waits for its end.
   * @param workingDirectory the folder it runs in
   * @param command the program and its arguments
   * @return the command's output (standard output and error)
   * @throws FesaException when it cannot run or ends with an error (the message holds its output)
   */
  public static String run(File workingDirectory, String... command) throws FesaException {
    try {
      Process process = new ProcessBuilder(command).directory(workingDirectory).redirectErrorStream(true).start();
      String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      if (process.waitFor() != 0) {
        throw new FesaException(String.join(" ", command) + " failed:\n" + output);
      }
      return output;
    } catch (IOException | InterruptedException e) {
      throw new FesaException("Could not run " + String.join(" ", command) + ": " + e.getMessage(), e);
    }
  }
}
