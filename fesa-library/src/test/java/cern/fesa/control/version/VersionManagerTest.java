/*
 * Tests the version manager service: its supported framework versions, newest first, which CPUs
 * each one supports, and the error for a version it does not know. Version 7.4.0 supports both
 * x86_64 and arm64, while 7.3.0 is expected to lack arm64.
 */
package cern.fesa.control.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.FwkVersion;
import cern.fesa.model.version.Version;
import cern.fesa.utils.service.ServiceLocator;

import java.util.Arrays;

import org.junit.Test;

public class VersionManagerTest {

  private final VersionManager manager = ServiceLocator.getService(VersionManager.class);

  @Test
  public void knownVersionsAndTheirCpus() throws Exception {
    assertEquals(Arrays.asList(new Version(7, 4, 0), new Version(7, 3, 0)), manager.getFesaVersions());
    FwkVersion latest = manager.getFwkVersionFromVersion(new Version("7.4.0"));
    assertTrue(latest.isCpuCompatible("x86_64"));
    assertTrue(latest.isCpuCompatible("arm64"));
    assertFalse(manager.getFwkVersionFromVersion(new Version("7.3.0")).isCpuCompatible("arm64"));
  }

  @Test
  public void unknownVersionFails() {
    try {
      manager.getFwkVersionFromVersion(new Version(7, 2, 0));
      fail();
    } catch (FesaException e) {
      // The message is expected to begin with the version in dotted form.
      assertTrue(e.getMessage().startsWith("Unsupported FESA version 7.2.0"));
    }
  }
}
