package cern.fesa.control.resource;

/**
 * Tells who works with the FESA tools, for the records of the database.
 */
public interface CredentialProvider {

  /**
   * @return the name of the user
   */
  String getUserName();
}
