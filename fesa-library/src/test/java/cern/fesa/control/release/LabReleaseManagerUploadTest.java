/*
 * Starts LabServer on a free port over a temporary uploads folder, points fesa.upload.url at its
 * /dav/fesa/classes/ path and checks LabReleaseManager.upload2Server. A file uploaded there
 * appears under uploads/fesa/classes/. A second upload replaces it when overwriting is allowed and
 * is refused when it is not.
 */
package cern.fesa.control.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cern.fesa.utils.file.FileUtils;
import cern.fesa.utils.service.ServiceLocator;

import com.sun.net.httpserver.HttpServer;

import fesa.stubs.labserver.LabServer;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The upload to the lab web server, against the lab server stand-in. */
public class LabReleaseManagerUploadTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void uploadsTheFileIntoTheServersFolder() throws Exception {
    File uploads = folder.newFolder("uploads");
    // Port 0 picks a free port, which the URL reads back from getAddress.
    HttpServer server = LabServer.start(0, uploads);
    String url = "http://localhost:" + server.getAddress().getPort() + "/dav/fesa/classes/";
    System.setProperty("fesa.upload.url", url);
    try {
      File page = folder.newFile("Demo.html");
      FileUtils.writeFile(page, "<html>Demo</html>");
      LabReleaseManager manager = (LabReleaseManager) ServiceLocator.getService(ReleaseManager.class);

      assertTrue(manager.upload2Server(page.getPath(), true));
      // The URL path after /dav maps onto the uploads folder, so the page lands at
      // fesa/classes/Demo.html.
      assertEquals("<html>Demo</html>", FileUtils.readFile(new File(uploads, "fesa/classes/Demo.html")));
      assertTrue("replaced", manager.upload2Server(page.getPath(), true));
      // With overwriting off and the file already present, the call returns false instead of
      // throwing.
      assertFalse("kept when it must not be overwritten", manager.upload2Server(page.getPath(), false));
    } finally {
      // Stops the server and clears the property even after a failed assertion, since both outlive
      // the test otherwise.
      server.stop(0);
      System.clearProperty("fesa.upload.url");
    }
  }
}
