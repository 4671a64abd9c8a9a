/*
 * Checks NavigatorManager on the fec01 instance: prepare writes fex/index.html beside the instance
 * and a Demo_DU.fex.zip holding an index.html entry. launch then hands the page URI and the title
 * "FESA Explorer <server>" to the callback given to setBrowser.
 */
package cern.fesa.control.navigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.test.TestWorkspace;
import cern.fesa.utils.file.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;

public class NavigatorManagerTest {

  @Rule
  public TestWorkspace workspace = new TestWorkspace();

  @Test
  public void preparesExplorerPageAndZipAndOpensThePage() throws Exception {
    FesaDocument instance = new FesaDocument(workspace.file("Demo_DU/src/test/fec01/DeviceData_Demo_DU.instance"));
    NavigatorManager manager = new NavigatorManager();
    List<String> opened = new ArrayList<String>();
    // The callback records each url and title instead of opening a browser.
    manager.setBrowser((url, title) -> opened.add(url + " " + title));

    manager.prepare(instance);
    File page = workspace.file("Demo_DU/src/test/fec01/fex/index.html");
    String html = FileUtils.readFile(page);
    for (String expected : new String[] {"Demo_DU_M.fec01", "DemoGlobal.fec01", "PS01", "Current", "Acquisition"}) {
      assertTrue(expected + " missing", html.contains(expected));
    }
    // try-with-resources closes the zip even if the entry check fails.
    try (ZipFile zip = new ZipFile(workspace.file("Demo_DU/src/test/fec01/Demo_DU.fex.zip"))) {
      assertNotNull(zip.getEntry("index.html"));
    }

    manager.launch(instance);
    assertEquals(List.of(page.toURI() + " FESA Explorer Demo_DU_M.fec01"), opened);
  }
}
