/*
 * Stand-in for the Oracle JDBC driver and the controls database behind it (see README): the driver class
 * the library loads by name, accepting the two controls-database URLs and handing each on to an embedded H2
 * database of its own.
 */
package oracle.jdbc;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * JDBC driver for {@code jdbc:oracle:thin:@AccDbP} and {@code jdbc:oracle:thin:@AccDbT}. Each URL is one H2
 * database file named after it ({@code AccDbP}, {@code AccDbT}) in the folder given by the system property
 * {@value #FOLDER_PROPERTY} (default {@code ~/.fesa/controlsdb}). The view
 * {@code CONTROLS.DEVICE_TIMING_CONFIGURATION_V} is a table there, created when missing. User and password
 * are not checked.
 */
public class OracleDriver implements Driver {

  /** System property naming the folder of the database files. */
  public static final String FOLDER_PROPERTY = "fesa.controlsdb";

  private static final String URL_PREFIX = "jdbc:oracle:thin:@";
  private static final List<String> DATABASES = List.of("AccDbP", "AccDbT");

  private static final String CREATE_SCHEMA = "create schema if not exists CONTROLS";
  private static final String CREATE_VIEW = "create table if not exists CONTROLS.DEVICE_TIMING_CONFIGURATION_V ("
      + "DEVICE_NAME varchar(255) not null, ACCELERATOR_NAME varchar(255), ACCELERATOR_ZONE_NAME varchar(255), "
      + "TIMING_GROUP varchar(255), TIMING_GROUP_ID integer)";

  private final org.h2.Driver h2 = new org.h2.Driver();

  static {
    try {
      DriverManager.registerDriver(new OracleDriver());
    } catch (SQLException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  /** Opens the H2 database of the URL, creating the controls view when missing; null for other URLs. */
  @Override
  public Connection connect(String url, Properties info) throws SQLException {
    if (!acceptsURL(url)) {
      return null;
    }
    String folder = System.getProperty(FOLDER_PROPERTY,
        System.getProperty("user.home") + File.separator + ".fesa" + File.separator + "controlsdb");
    String database = new File(folder, url.substring(URL_PREFIX.length())).getAbsolutePath();
    // H2 keeps the user of the first connection; the caller's account is not used
    Properties h2Info = new Properties();
    h2Info.setProperty("user", "sa");
    h2Info.setProperty("password", "");
    Connection connection = h2.connect("jdbc:h2:file:" + database, h2Info);
    try (Statement statement = connection.createStatement()) {
      statement.execute(CREATE_SCHEMA);
      statement.execute(CREATE_VIEW);
    } catch (SQLException e) {
      connection.close();
      throw e;
    }
    return connection;
  }

  /** True for the production and the integration controls-database URLs. */
  @Override
  public boolean acceptsURL(String url) {
    return url != null && url.startsWith(URL_PREFIX) && DATABASES.contains(url.substring(URL_PREFIX.length()));
  }

  /** No connection property is read. */
  @Override
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
    return new DriverPropertyInfo[0];
  }

  @Override
  public int getMajorVersion() {
    return h2.getMajorVersion();
  }

  @Override
  public int getMinorVersion() {
    return h2.getMinorVersion();
  }

  @Override
  public boolean jdbcCompliant() {
    return false;
  }

  @Override
  public Logger getParentLogger() {
    return Logger.getLogger(OracleDriver.class.getPackageName());
  }
}
