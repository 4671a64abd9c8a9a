/*
 * Checks that the BuildManager got from ServiceLocator takes its CPU list and empty build options
 * from the service configuration on the test class path.
 */
package cern.fesa.control.build;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import cern.fesa.utils.service.ServiceLocator;

import org.junit.Test;

public class BuildManagerTest {

  @Test
  public void settingsComeFromTheServiceConfiguration() {
    BuildManager manager = ServiceLocator.getService(BuildManager.class);
    assertArrayEquals(new String[] {"x86_64"}, manager.getCpuList());
    assertEquals("", manager.getBuildOptions());

    // Built directly, so only setCpuList's parsing counts: the comma list is split and blanks
    // trimmed.
    BuildManager other = new BuildManager();
    other.setCpuList(" x86_64, arm64 ");
    assertArrayEquals(new String[] {"x86_64", "arm64"}, other.getCpuList());
  }
}
