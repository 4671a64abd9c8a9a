/*
 * Checks that services got from ServiceLocator carry the test configuration: the terminal command
 * prefix, and a user name equal to the running user's.
 */
package cern.fesa.control.configuration;

import static org.junit.Assert.assertEquals;

import cern.fesa.control.resource.CredentialProvider;
import cern.fesa.utils.service.ServiceLocator;

import org.junit.Test;

public class ConfigurationManagerTest {

  @Test
  public void labConfigurationComesFromTheServiceFile() {
    assertEquals("ssh root@", ServiceLocator.getService(ConfigurationManager.class).getInstanceTerminalCommand());
    assertEquals(System.getProperty("user.name"),
        ServiceLocator.getService(CredentialProvider.class).getUserName());
  }
}
