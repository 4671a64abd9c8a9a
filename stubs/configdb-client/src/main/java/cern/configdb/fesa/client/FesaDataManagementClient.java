// Stand-in for the lab's configuration-DB client (cern.configdb.fesa), which cannot be had here.
package cern.configdb.fesa.client;

import cern.configdb.fesa.FesaDataManagementService;

import java.io.File;

/**
 * Gives the configuration database of an environment. The stand-in keeps each database as files in
 * a folder: {@code <store>/<environment>/}, where {@code <store>} is the system property
 * {@value #STORE_PROPERTY} (default {@code ~/.fesa/configdb}, read on every access) and
 * {@code <environment>} is the {@link DbEnvironment} name. A database folder holds:
 * <pre>
 * equipment-model/&lt;class&gt;/&lt;version&gt;.xml   class designs and class subsets, as inserted
 * deploy-unit/&lt;deploy unit&gt;/&lt;version&gt;.xml deploy units and deploy-unit subsets, as inserted
 * instance-unit/&lt;server name&gt;.xml            instantiation units, every device with its ID attribute
 * conditions/&lt;class&gt;.xml                     the condition document of a class
 * last-device-id                              the last device ID given (a decimal number)
 * </pre>
 * Names and versions are read from the documents' information blocks (class-name, deploy-unit-name,
 * server-name, version, deploy-unit-version).
 */
public class FesaDataManagementClient {

  /** The system property naming the folder of the databases */
  public static final String STORE_PROPERTY = "fesa.configdb.store";

  /** The databases of the lab */
  public static enum DbEnvironment {
    DEV_GSI, INT_GSI, PRO_GSI
  }

  private final DbEnvironment environment;

  private FesaDataManagementClient(DbEnvironment environment) {
    this.environment = environment;
  }

  /**
   * @param environment a database environment
   * @return the client of that database
   */
  public static FesaDataManagementClient getInstance(DbEnvironment environment) {
    return new FesaDataManagementClient(environment);
  }

  /**
   * @return the service of this client's database
   */
  public FesaDataManagementService getDataManagementService() {
    return new StoreDataManagementService(this);
  }

  /**
   * @return the folder of this client's database (see the class comment)
   */
  public File getStoreFolder() {
    String store = System.getProperty(STORE_PROPERTY,
        System.getProperty("user.home") + File.separator + ".fesa" + File.separator + "configdb");
    return new File(store, environment.name());
  }
}
