package cern.fesa.test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.junit.rules.TemporaryFolder;

/**
 * A copy of the test workspace (src/test/resources/workspace: the class project Demo and the
 * deploy-unit project Demo_DU with the FEC fec01) in a temporary folder.
 */
public class TestWorkspace extends TemporaryFolder {

  @Override
  protected void before() throws Throwable {
    super.before();
    Path source = new File(TestWorkspace.class.getResource("/workspace").toURI()).toPath();
    try (Stream<Path> files = Files.walk(source)) {
      for (Path file : (Iterable<Path>) files::iterator) {
        Path target = getRoot().toPath().resolve(source.relativize(file).toString());
        if (Files.isDirectory(file)) {
          Files.createDirectories(target);
        } else {
          Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }

  /**
   * @param path a path in the workspace, e.g. "Demo/src/Demo.design"
   * @return the file
   */
  public File file(String path) {
    return new File(getRoot(), path);
  }
}
