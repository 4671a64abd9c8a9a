package cern.fesa.control.utils;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.exception.FesaException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The lab's helpers for instances and the FEC installation area.
 */
public final class LabUtils {

  private static final Logger LOGGER = LoggerFactory.getLogger(LabUtils.class);

  /** The state of a document that names none */
  private static final String DEFAULT_STATE = "Development";

  private LabUtils() {
  }

  /**
   * @param className a class
   * @param fecName a FEC
   * @return the name of the class's global device on that FEC: &lt;Class&gt;Global.&lt;FEC&gt;
   */
  public static String createGlobalDeviceName(String className, String fecName) {
    return className + "Global." + fecName;
  }

  /**
   * @param instance an instantiation unit
   * @return the name of its global device: that of its first class on its FEC
   */
  public static String createGlobalDeviceName(InstantiationClass instance) throws FesaException {
    Element firstClass = instance.getElements("/instantiation-unit/classes/*").get(0);
    return createGlobalDeviceName(firstClass.getNodeName(), instance.getFecName());
  }

  /**
   * @param document a class design, deploy unit or instantiation unit (or a subset of one)
   * @return the state of its information block, Development when it names none; for an
   *         instantiation unit the state of its deploy unit (&lt;project&gt;/src/&lt;DU&gt;.deploy),
   *         Development when there is none
   */
  public static String determineFESADocumentState(FesaDocument document) throws FesaException {
    FesaEntity entity = document.read();
    if (entity instanceof InstantiationClass) {
      FesaDocument deployUnit = new FesaDocument(new File(document.getProjectPath(), "src"),
          ((InstantiationClass) entity).getDeployUnitName() + ".deploy");
      if (!deployUnit.isFile()) {
        return DEFAULT_STATE;
      }
      entity = deployUnit.read();
    }
    List<Node> states = entity.getNodes("/*/information/state");
    return states.isEmpty() ? DEFAULT_STATE : states.get(0).getTextContent().trim();
  }

  /**
   * Makes directory/linkName a symbolic link to target, unless it is such a link already.
   * @param directory the folder of the link
   * @param target the path the link points to, relative to the folder or absolute
   * @param linkName the name of the link
   */
  public static void createSymbolicLink(String directory, String target, String linkName) throws IOException {
    Path link = Paths.get(directory, linkName);
    if (Files.isSymbolicLink(link) && Files.readSymbolicLink(link).equals(Paths.get(target))) {
      return;
    }
    Files.createSymbolicLink(link, Paths.get(target));
    LOGGER.info("Linked {} to {}", link, target);
  }

  /**
   * @param file a text file
   * @param token the text looked for
   * @return the first line of the file containing the token, empty when none does
   */
  public static String parseFileFor(File file, String token) throws IOException {
    try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
      for (String line = reader.readLine(); line != null; line = reader.readLine()) {
        if (line.contains(token)) {
          return line;
        }
      }
    }
    return "";
  }

  /**
   * Copies a file, replacing the target.
   * @param from the file copied
   * @param to the copy
   */
  public static void copyFile(String from, String to) throws IOException {
    Files.copy(Paths.get(from), Paths.get(to), StandardCopyOption.REPLACE_EXISTING);
    LOGGER.debug("Copied {} to {}", from, to);
  }
}
