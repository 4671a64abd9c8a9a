package cern.fesa.control.release;

/**
 * A release environment and the FESA database that belongs to it.
 */
public class ReleaseEnvironment {

  private final String name;
  private final String databaseEnvironment;

  /**
   * @param name the environment name (Development, Integration, inUse, Production)
   * @param databaseEnvironment the database environment of the release
   */
  public ReleaseEnvironment(String name, String databaseEnvironment) {
    this.name = name;
    this.databaseEnvironment = databaseEnvironment;
  }

  /**
   * @return the environment name
   */
  public String getName() {
    return name;
  }

  /**
   * @return the database environment (DEV_GSI, INT_GSI, SEMI_PRO_GSI, PRO_GSI)
   */
  public String getDatabaseEnvironment() {
    return databaseEnvironment;
  }

  @Override
  public String toString() {
    return name;
  }
}
