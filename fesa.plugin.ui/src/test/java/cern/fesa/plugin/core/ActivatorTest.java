/*
 * Checks that the plug-in is active, that the console shows its startup lines, and that the
 * current release environment is Development.
 */
package cern.fesa.plugin.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import cern.fesa.control.release.ReleaseManager;
import cern.fesa.plugin.test.TestUtils;
import cern.fesa.utils.service.ServiceLocator;

import org.junit.Test;

public class ActivatorTest {

  @Test
  public void startsWithFesaConsoleInDevelopment() throws Exception {
    assertNotNull(Activator.getDefault());
    // The console lines may appear after startup, so the test polls until both texts are present
    // together.
    TestUtils.waitFor("the startup lines on the FESA console", () -> TestUtils.fesaConsoleText()
        .contains("Enable line numbers in the editors.")
        && TestUtils.fesaConsoleText().contains("Current release environment set to Development"));
    assertEquals("Development",
        ServiceLocator.getService(ReleaseManager.class).getCurrentReleaseEnvironment().getName());
  }
}
