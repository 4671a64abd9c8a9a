package cern.fesa.utils.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * File helpers.
 */
public final class FileUtils {

  private FileUtils() {
  }

  /**
   * @param file a text file (UTF-8)
   * @return its content
   */
  public static String readFile(File file) throws IOException {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  /**
   * Writes the text into the file (UTF-8), replacing its content.
   */
  public static void writeFile(File file, String content) throws IOException {
    Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * @param file a file
   * @return its name without the extension
   */
  public static String getNameWithoutExtension(File file) {
    String name = file.getName();
    int dot = name.lastIndexOf('.');
    return dot < 0 ? name : name.substring(0, dot);
  }
}
