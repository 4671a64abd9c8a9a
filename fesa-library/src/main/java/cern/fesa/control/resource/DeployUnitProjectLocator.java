package cern.fesa.control.resource;

import cern.fesa.model.document.FesaDocument;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Finds the FECs and instances of a deploy-unit project: its FEC folders are the folders
 * src/test/&lt;FEC&gt; holding &lt;FEC&gt;Timing.xml, each with its instance documents.
 */
public final class DeployUnitProjectLocator {

  private DeployUnitProjectLocator() {
  }

  /**
   * @param projectDir the folder of a project
   * @return its FEC folders, sorted by name; empty when it has none (e.g. a class project)
   */
  public static List<File> getFECs(File projectDir) {
    List<File> fecs = new ArrayList<File>();
    File[] folders = new File(projectDir, "src" + File.separator + "test").listFiles(File::isDirectory);
    if (folders != null) {
      Arrays.sort(folders);
      for (File folder : folders) {
        if (new File(folder, folder.getName() + "Timing.xml").isFile()) {
          fecs.add(folder);
        }
      }
    }
    return fecs;
  }

  /**
   * @param deployUnitProjectDir the folder of a deploy-unit project
   * @return the instance documents (*.instance) of its FEC folders, by FEC then by name
   */
  public static List<FesaDocument> getInstantiationClasses(File deployUnitProjectDir) {
    List<FesaDocument> instances = new ArrayList<FesaDocument>();
    for (File fec : getFECs(deployUnitProjectDir)) {
      File[] files = fec.listFiles((folder, name) -> name.endsWith(".instance"));
      Arrays.sort(files);
      for (File file : files) {
        instances.add(new FesaDocument(file));
      }
    }
    return instances;
  }
}
