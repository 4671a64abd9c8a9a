package cern.fesa.plugin.test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;

/**
 * The sample projects' files in the Eclipse workspace: paths, reading and editing.
 */
public final class TestFiles {

  public static final String DESIGN = "Demo/src/Demo.design";
  public static final String DEPLOY_UNIT = "Demo_DU/src/Demo_DU.deploy";
  public static final String FEC = "Demo_DU/src/test/fec01/";
  public static final String INSTANCE = FEC + "DeviceData_Demo_DU.instance";

  private TestFiles() {
  }

  /**
   * @param path a workspace path
   * @return the file's text on disk, empty when it does not exist
   */
  public static String text(String path) throws Exception {
    Path file = TestUtils.file(path).getLocation().toFile().toPath();
    return Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
  }

  /**
   * Replaces text in a workspace file (all matches of a regular expression) and refreshes it.
   */
  public static void edit(String path, String regex, String replacement) throws Exception {
    IFile file = TestUtils.file(path);
    Files.write(file.getLocation().toFile().toPath(),
        text(path).replaceAll(regex, replacement).getBytes(StandardCharsets.UTF_8));
    file.refreshLocal(IResource.DEPTH_ZERO, null);
  }

  /**
   * Empties the configuration-DB stand-in's store the IDE and the lab server share (system property
   * fesa.configdb.store).
   * @return the store
   */
  public static File emptyStore() throws Exception {
    File store = new File(System.getProperty("fesa.configdb.store"));
    for (File environment : store.listFiles() == null ? new File[0] : store.listFiles()) {
      try (Stream<Path> files = Files.walk(environment.toPath())) {
        files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
      }
    }
    return store;
  }
}
