package cern.fesa.control.resource;

/**
 * The user is the one logged into the system that runs the tools.
 */
public class SystemCredentialProvider implements CredentialProvider {

  @Override
  public String getUserName() {
    return System.getProperty("user.name");
  }
}
