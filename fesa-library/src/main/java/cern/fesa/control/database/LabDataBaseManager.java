/*
 * Exports FESA design, deploy-unit and instance documents into one of three configuration
 * databases. It also checks which versions are already stored through a REST interface, and reads
 * per-device timing data over JDBC. A static environment string, set by setReleaseDatabase and
 * starting as development, is shared by every instance; it picks the data-management service, the
 * REST base URL and the JDBC account for each call. Export entry points first ask whether the
 * related class design declares subsets, and if so send the synchronizer-generated subset files
 * instead. After an instance insert, the stored unit is extracted again and its device IDs are
 * copied into the local file.
 */
package cern.fesa.control.database;

import cern.configdb.fesa.FesaDataManagementService;
import cern.configdb.fesa.client.FesaDataManagementClient;
import cern.configdb.fesa.client.FesaDataManagementClient.DbEnvironment;
import cern.configdb.fesa.domain.InstantiationUnitDefinition;
import cern.fesa.control.instantiation.InstantiationDefinition;
import cern.fesa.control.resource.CredentialProvider;
import cern.fesa.control.synchronization.Synchronizer;
import cern.fesa.control.synchronization.SynchronizerFactory;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.ConstantsView;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.utils.file.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.transform.TransformerException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.xpath.XPathAPI;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Database manager implementation for the Lab-Data-Base.
 */
public class LabDataBaseManager implements DataBaseManager, InitializingBean {

	private static final Logger LOGGER = LoggerFactory.getLogger(LabDataBaseManager.class);

	/**
	 * Last service environment chosen through setReleaseDatabase. It starts null, so the first
	 * call always counts as a change and refreshes the three service handles.
	 */
	private FesaDataManagementClient.DbEnvironment dbEnvironment;
	/**
	 * Supplies the user name passed with every insert call. It is only set through
	 * setCredentialProvider, so an export needs it injected beforehand.
	 */
	private CredentialProvider credentialProvider;

	/**
	 * Mode argument passed with each instantiation-unit insert; design and deployment inserts take
	 * the CPU model in that position instead.
	 */
	private static final String MODE = "NORMAL";
	/**
	 * Attribute that prepareForExport writes onto non-string design constants, holding the value
	 * the constants view evaluated for them.
	 */
	private static final String EVALUATED_VALUE_ATTR = "evaluated-value";

	/**
	 * One service handle per database. They are filled by updateDataManagementService and again at
	 * the start of each export, and the static environment string decides which of the three a
	 * branch uses.
	 */
	private FesaDataManagementService dataManagementServiceDev;
	private FesaDataManagementService dataManagementServiceInt;		
	private FesaDataManagementService dataManagementServicePro;
	
	/**
	 * XPath to an instance's server name; export keeps the text after its last dot for its closing
	 * log line.
	 */
	private static final String XPATH_SERVER_NAME = "instantiation-unit/information/server-name";
	/**
	 * XPath to the deploy-unit name inside an instance, used by isSubsetDefined to find the
	 * matching .deploy file in the same project.
	 */
	private static final String XPATH_DU_NAME = "instantiation-unit/information/deploy-unit-name";
	/**
	 * XPath to subset declarations in a class design; a single match makes getSubsetDefinition
	 * report true.
	 */
	private static final String XPATH_SUBSETS = "equipment-model/interface/subset-interfaces/subset";

	
	/**
	 * Static objects
	 */
    private static String environment = "Development";
	/**
	 * Loaded by getDeviceConfigurationUpdate and read by getTimingGroupCode. It is static, so
	 * every manager sees the copy loaded last, and it is null until the first load or after a
	 * failed one.
	 */
	private static Document WRTimingConfigurationdocument = null;

	static {
	    
	    /**
	     * Load Oracle JDBC driver
	     */
	    try {
	        // Registers the Oracle JDBC driver with DriverManager so getDeviceConfigurationUpdate
	        // can open connections. A missing driver is only printed here and shows up later as an
	        // SQLException.
	        Class.forName("oracle.jdbc.OracleDriver");
	    } catch (ClassNotFoundException e) {
	        e.printStackTrace();
	    }
	}

	
	
	/**
	 * 
	 * Methods to check the FESA database via the provide REST API.
	 */
	

	/**
	 * @param String	url 		Request URL
	 * @return response, or null if the request failed
	 */
	private static HttpResponse getUrl(String url) {

		// Stays null if building the client or executing the request throws, so callers receive
		// null rather than an exception.
		HttpResponse response = null;

		try {
			LOGGER.debug("Check FESA database REST API: " + url);
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(url);
			response = client.execute(request);
			// the reply is kept in memory so that the client and its connection can be shut down
			response.setEntity(new BufferedHttpEntity(response.getEntity()));
			// Shutting down is possible only after buffering the entity; each call builds its own
			// client, so no connection is shared between requests.
			client.getConnectionManager().shutdown();

			// Only 503 and 408 are logged here; every status, error codes included, is returned
			// unchanged for the caller to judge.
			int statusCode = response.getStatusLine().getStatusCode();
			LOGGER.debug("FESA DB REST request status code: " + statusCode);

			/*
			 * Check bad responses
			 */
			if (statusCode == HttpStatus.SC_SERVICE_UNAVAILABLE) {
				LOGGER.error("FESA DB REST server unavailable: " + url);
			}
			else if (statusCode == HttpStatus.SC_REQUEST_TIMEOUT) {
				LOGGER.error("FESA DB REST server request time-out: " + url);
			}
		} catch (Exception e) {
			LOGGER.info("Error accessing REST interface of FESA database: " + url);
			LOGGER.error(e.getMessage());
		}

		return response;
	}


	/**
	 * @param HttpResponse response
	 * @param Version currentVersion
	 * @return version found in the database, or null
	 */
	private static Version evaluateResponse(HttpResponse response, Version currentVersion) {
		
		// Reads the body into one string, parses it as a JSON array of design records and returns
		// the version of the last record. An empty array, a non-200 status and any exception,
		// including the FesaException thrown below, are logged and give null. A null result
		// therefore stands for both an absent entry and a failed request.
		try {
			Version versionInDB = null;

			String res = "";
			int statusCode = response.getStatusLine().getStatusCode();
			LOGGER.debug("FESA DB REST request status code: " + statusCode);

			/*
			 * Check bad responses
			 */
			if (statusCode != HttpStatus.SC_OK) {
				LOGGER.error("REST server connection problem: {}", statusCode);
				throw new FesaException("REST server connection problem: " +  statusCode);
			}
			else {
				BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

				String line = "";
				while ((line = rd.readLine()) != null) { 
					// Lines are joined without separators; JSON treats line breaks as whitespace,
					// so parsing is unaffected.
					res += line;
				}
				LOGGER.debug(res);
				
				/**
				 * Compare response to current version
				 */
				String name = "";
				String fesaVersion = "";
				int versionMajor = -1;
				int versionMinor = -1;
				int versionTiny = -1;
				// A body of exactly [] is treated as no match; anything else must parse as a JSON
				// array, or the catch returns null.
				if (!res.equals("[]")) {
					JSONArray arr = new JSONArray(res);
					// Each record overwrites the previous values, so only the last element decides
					// the result: for records 1.0.0 then 1.2.0 the method returns 1.2.0, for the
					// reverse order 1.0.0.
					for (int i = 0; i < arr.length(); i++) {
						JSONObject obj = arr.getJSONObject(i);

						name = obj.getString("name");
						versionMajor = obj.getInt("versionMajor");
						versionMinor = obj.getInt("versionMinor");
						versionTiny = obj.getInt("versionTiny");
						fesaVersion = obj.getString("fesaVersion");

						LOGGER.info("Found in DB: " + name + " (" + versionMajor + "." + versionMinor + "." + versionTiny + "), FESA version: " + fesaVersion);
					}
					versionInDB = new Version(versionMajor, versionMinor, versionTiny);
				}
				else {
					LOGGER.error("FESA design {} ({}.{}.{}) is not in the database ({}).", name, currentVersion.major, currentVersion.minor, currentVersion.tiny, environment);
				}
			}
			return versionInDB;
			
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}
		return null;
	}
	
	
	
	/**
	 * @param currentVersion
	 * @throws FesaException
	 */
	private static void evaluateVersions(String name, Version versionInDB, Version currentVersion) throws FesaException {

		// A null stored version leaves nothing to compare, and the export may go on.
		if (versionInDB != null) {
        	// Equal versions also reject, e.g. 2.1.0 stored against 2.1.0 in the workspace, so the
        	// workspace version has to be raised before a repeated export.
        	if (versionInDB.greaterOrEqual(currentVersion)) {
        		LOGGER.error("FESA design {} ({}.{}.{}) is already in the database ({}).", name, versionInDB.major, versionInDB.minor, versionInDB.tiny, environment);
        		LOGGER.error("Please adapt the versions in the current FESA design in the workspace prior to the database export.");
        		throw new FesaException("FESA design " + name + " (" + currentVersion.major + "." + currentVersion.minor + "." + currentVersion.tiny + ") is already in the database (" + environment + ").");
        	}
        }
	}

	
	/**
	 * @param FesaDocument fesaDocument
	 * @param environment
	 * @throws FesaException
	 */
	private static void designVersionDBCheck(FesaDocument fesaDocument, String environment) throws FesaException	{

		// An environment outside the listed names leaves the base URL empty, so request URLs start
		// directly with the relative path.
		String baseURL = "";
		// Development has no REST check, so exports there skip the stored-version test completely.
		if (environment == "Development") {
			LOGGER.info("No REST API for database checks in development environment available.");
			return;
		}
		else if (environment == "Integration") {
			// A system property can override the base URL; it must end with a separator, because
			// the paths are appended to it directly.
			baseURL = System.getProperty("fesa.rest.int.url", "https://rest-int.example/");
		}
		else if (environment == "inUse" || environment == "Production") {
			baseURL = System.getProperty("fesa.rest.pro.url", "https://rest-pro.example/");
		}

		try {
			String url = baseURL;

			DesignClass fesaClass = null;
			DeployUnit fesaDU = null;
			// The entity is read once; its version is what the stored version is compared against.
			FesaEntity entity = fesaDocument.read();
			Version currentVersion = entity.getVersion();

			String name = "";
			int major = -1;
			int minor = -1;
			int tiny = -1;

			// Builds base + equipment-model/<name>/<major>/<minor>/<tiny>, joining segments with
			// File.separator. For class Foo at 1.2.3 on a system whose separator is a slash, the
			// tail is equipment-model/Foo/1/2/3.
			if (fesaDocument.isDesignClass()) {
				fesaClass = (DesignClass) entity;

				url += "fesa/client/v1/equipment-model/";

				name = fesaClass.getName();
				url += name;
				url += File.separator;
				major = fesaClass.getVersion().major;
				url += Integer.toString(major);
				url += File.separator;
				minor = fesaClass.getVersion().minor;
				url += Integer.toString(minor);
				url += File.separator;
				tiny = fesaClass.getVersion().tiny;
				url += Integer.toString(tiny);
			}
			else if (fesaDocument.isDeployUnit()) {
				fesaDU = (DeployUnit) entity;

				url += "fesa/client/v1/deploy-unit/";
				name = fesaDU.getName();
				url += name;
				url += File.separator;
				major = fesaDU.getVersion().major;
				url += Integer.toString(major);
				url += File.separator;
				minor = fesaDU.getVersion().minor;
				url += Integer.toString(minor);
				url += File.separator;
				tiny = fesaDU.getVersion().tiny;
				url += Integer.toString(tiny);

				/**
				 * Check classes of deploy-unit
				 */
				String classUrl = baseURL;
				// Class lookups only log what they find; a class missing from the database or
				// already stored there does not stop the deploy-unit export.
				List<DesignClassHeader> fesaClasses = fesaDU.getClasses();
				for (DesignClassHeader classHeader : fesaClasses) {
					classUrl = baseURL;
					classUrl += "fesa/client/v1/equipment-model/";
					classUrl += classHeader.getName();
					classUrl += File.separator;
					classUrl += Integer.toString(classHeader.getVersion().major);
					classUrl += File.separator;
					classUrl += Integer.toString(classHeader.getVersion().minor);
					classUrl += File.separator;
					classUrl += Integer.toString(classHeader.getVersion().tiny);

					LOGGER.trace("Check class URL: " + classUrl);
					HttpResponse response = getUrl(classUrl);
					Version versionInDB = evaluateResponse(response, classHeader.getVersion());
					if (versionInDB != null) {
						LOGGER.info("FESA class design is in database: " + classHeader.getName() + " (" + versionInDB.major + "." + versionInDB.minor + "." + versionInDB.tiny + ")");
					}
				}
			}

			// Lookup for the document itself; only this result can reject the export, through
			// evaluateVersions.
			HttpResponse response = getUrl(url);
			Version versionInDB = evaluateResponse(response, currentVersion);
			if (versionInDB != null) {
				evaluateVersions(name, versionInDB, currentVersion);
			}
		} catch (Exception e) {
			// Every failure, the rejection from evaluateVersions included, is rethrown as a
			// FesaException built from the message alone.
			LOGGER.error(e.getMessage());
			throw new FesaException(e.getMessage());
		}
	}

	
	/**
	 * One row of the design listing: name, design version, FESA version and description parsed
	 * from a single REST record. It is an inner class with a package-private constructor, so rows
	 * are created only by an enclosing manager.
	 */
	public class DesignInfo {
		String name = "";
		Version version = null;
		Version fesaVersion = null;
		String description = "";

		DesignInfo(String name, Version version, Version fesaVersion, String description) {
			this.name = name;
			this.version = version;
			this.fesaVersion = fesaVersion;
			this.description = description;
		}

		public String getName() {
			return this.name;
		}
		public Version getVersion() {
			return this.version;
		}
		public Version getFesaVersion() {
			return this.fesaVersion;
		}
		public String getDescription() {
			return this.description;
		}
	}
	
	/**
	 * @param fesaDocument
	 * @return versionsInDB
	 * @throws FesaException
	 */
	public Map<String, DesignInfo> listFESADesignsInDB(FesaDocument fesaDocument) throws FesaException {
		
		// The TreeMap keys rows by the version text, so they sort as strings: 1.10.0 comes before
		// 1.2.0. A class and a subset with the same version share one key, and the later response
		// replaces the earlier row.
		Map<String, DesignInfo> versionsInDB = new TreeMap<String, DesignInfo>();
				
		String baseURL = "";
		if (environment == "Development") {
			LOGGER.info("No REST API for database checks in development environment available.");
			return versionsInDB;
		}
		else if (environment == "Integration") {
			baseURL = System.getProperty("fesa.rest.int.url", "https://rest-int.example/");
		}
		else if (environment == "inUse" || environment == "Production") {
			baseURL = System.getProperty("fesa.rest.pro.url", "https://rest-pro.example/");
		}

		try {

			String url = baseURL;

			DesignClass fesaClass = null;
			DeployUnit fesaDU = null;
			FesaEntity entity = fesaDocument.read();
			String name = "";

			/**
			 *	Add FESA class and FESA subset classes to be checked.
			 */
			Set<String> urls = new TreeSet<String>();
			// URLs stop at the name with no version segments, so each request asks for every
			// stored version of that design. The TreeSet drops duplicate URLs and visits them in
			// text order.
			if (fesaDocument.isDesignClass()) {
				fesaClass = (DesignClass) entity;

				url += "fesa/client/v1/equipment-model/";
				name = fesaClass.getName();
				url += name;
				urls.add(url);
				
				/**
				 * Check subset classes as well 
				 */
				SortedSet<String> subsets = fesaClass.getSubsetNames();
				// Subset names may be null when the class declares none; each name adds its own
				// equipment-model URL next to the class URL.
				if (subsets != null) {
					for (String s : subsets) {
						url = baseURL;
						
						url += "fesa/client/v1/equipment-model/";
						url += s;								
						urls.add(url);
					}
				}
			}
			else if (fesaDocument.isDeployUnit()) {
				fesaDU = (DeployUnit) entity;

				url += "fesa/client/v1/deploy-unit/";
				name = fesaDU.getName();
				url += name;
				urls.add(url);
			}

			/**
			 *	Run REST check for previous versions of FESA class and subset classes, if existing, including the FESA DU search
			 */
			for (String u : urls) {
				// A non-200 status only logs and moves on to the next URL, while any exception
				// ends the whole listing through the outer catch.
				LOGGER.info("");
				LOGGER.info("Check FESA DB via REST API: {}", u);
				HttpResponse response = getUrl(u);
				
				/**
				 * Evaluate JSONArray response.
				 */
				String res = "";
				int statusCode = response.getStatusLine().getStatusCode();
				LOGGER.debug("FESA DB REST request status code: " + statusCode);

				/*
				 * List all versions from response
				 */
				if (statusCode == HttpStatus.SC_OK) {
					BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

					String line = "";
					while ((line = rd.readLine()) != null) { 
						res += line;
					}
					LOGGER.debug(res);

					if (!res.equals("[]")) {
						// The header is printed once for each URL that returned data, before the
						// table rows.
						String msg = String.format("%-30s %-8s | FESA3 %-7s | %-100s", "Name", "Version", "Version", "Description");
						LOGGER.info(msg);
						
						JSONArray arr = new JSONArray(res);
						for (int i = 0; i < arr.length(); i++) {
							JSONObject obj = arr.getJSONObject(i);

							name = obj.getString("name");
							int versionMajor = obj.getInt("versionMajor");
							int versionMinor = obj.getInt("versionMinor");
							int versionTiny = obj.getInt("versionTiny");
							String fesaVersion = obj.getString("fesaVersion");
							// getString throws when a key is missing, so each record must carry
							// all six fields or the listing ends in the catch as a FesaException.
							String description = obj.getString("description");
							String version = versionMajor + "." + versionMinor + "." + versionTiny;

							// The FESA version is parsed from its text form, while the design
							// version is built from the three integers.
							versionsInDB.put(version, new DesignInfo(name, new Version(versionMajor, versionMinor, versionTiny), new Version(fesaVersion), description));
						}
						// The map collects results from every URL queried so far. Each table
						// therefore lists all entries gathered up to this point, each under its
						// own name.
						for (Map.Entry<String, DesignInfo> entry : versionsInDB.entrySet()) {
							msg = String.format("%-30s %-7s | FESA3 %-7s | %-100s", entry.getValue().getName(), entry.getValue().getVersion(), entry.getValue().getFesaVersion(), entry.getValue().getDescription());
							LOGGER.info(msg);
						}
					}
					else {
						LOGGER.info("No result for " + u + ".");
						LOGGER.info("Nothing found in the database for " + name + ".");
					}
				}
				else {
					LOGGER.error("Bad result for " + u + ". (Status code: " + statusCode + ")");
					LOGGER.error("Please check availability of REST service with the ACO services group");
				}
			} /* urls */
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
			throw new FesaException(e.getMessage());
		}
		// The map is empty in development, and also when every URL returned [] or a bad status.
		return versionsInDB;
	}
	
	
	/**
	 * @param instance		InstantiationClass
	 * @throws FesaException
	 */
	public void listFESADeviceInformationInDB(InstantiationClass instance) throws FesaException	{

		String baseURL = "";
		// Development returns without any output, as there is no REST check there.
		if (environment == "Development") {
			LOGGER.info("No REST API for database checks in development environment available.");
			return;
		}
		else if (environment == "Integration") {
			baseURL = System.getProperty("fesa.rest.int.url", "https://rest-int.example/");
		}
		else if (environment == "inUse" || environment == "Production") {
			baseURL = System.getProperty("fesa.rest.pro.url", "https://rest-pro.example/");
		}

		try {
			String url = baseURL;			
			// Path is instance-unit/<deploy unit>/<FEC>/device, joined with File.separator; for
			// deploy unit DU and FEC fec01 the tail reads instance-unit/DU/fec01/device when the
			// separator is a slash.
			url += "fesa/client/v1/instance-unit/";

			String duName = instance.getDeployUnitName();
			url += duName;
			String fecName = instance.getFecName();
			url += File.separator;
			url += fecName;
			url += File.separator;
			url += "device";

			LOGGER.info("");
			LOGGER.info("Check FESA DB via REST API: {}", url);

			/**
			 *	Run REST device information check for the FESA instance
			 */
			HttpResponse response = getUrl(url);

			/**
			 * Evaluate JSONObject response.
			 */
			String res = "";
			int statusCode = response.getStatusLine().getStatusCode();
			LOGGER.debug("FESA DB REST request status code: " + statusCode);

			/*
			 * Compare response data
			 */
			if (statusCode == HttpStatus.SC_OK) {
				BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

				String line = "";
				while ((line = rd.readLine()) != null) { 
					res += line;
				}
				LOGGER.debug(res);

				if (!res.equals("[]")) {
					
					String msg = String.format("%-50s [%-8s]: %-10s %-30s| %-20s (%-2s.%-2s.%-2s)| %-15s| %-15s| %-15s", "Nomen", "DB ID", "FEC", "Servername", "FESA class", "M", "m", "t", "accelerator", "acceleratorZone", "timingDomain");
					LOGGER.info(msg);

					JSONArray arr = new JSONArray(res);
					for (int i = 0; i < arr.length(); i++) {
						JSONObject obj = arr.getJSONObject(i);

						// Every field is optional. isNull is true both for an absent key and for a
						// JSON null, so missing strings print empty and missing numbers print -1;
						// a device without dbId shows [-1].
						if (obj != null) {

							String deviceName = "";
							String serverName = "";
							String deviceFecName = "";
							String className = "";
							String accelerator = "";
							String acceleratorZone = "";
							String timingDomain = "";
							int dbId = -1;
							int classVersionMajor = -1;
							int classVersionMinor = -1;
							int classVersionTiny = -1;

						    if (!obj.isNull("deviceName")) {
						    	deviceName = obj.getString("deviceName");
						    }
						    if (!obj.isNull("serverName")) {
						    	serverName = obj.getString("serverName");
						    }
						    if (!obj.isNull("fecName")) {
						    	deviceFecName = obj.getString("fecName");
						    }
						    if (!obj.isNull("className")) {
						    	className = obj.getString("className");
						    }
						    if (!obj.isNull("classVersionMajor")) {
						    	classVersionMajor = obj.getInt("classVersionMajor");
						    }
						    if (!obj.isNull("classVersionMinor")) {
						    	classVersionMinor = obj.getInt("classVersionMinor");
						    }
						    if (!obj.isNull("classVersionTiny")) {
						    	classVersionTiny = obj.getInt("classVersionTiny");
						    }
						    if (!obj.isNull("accelerator")) {
						    	accelerator = obj.getString("accelerator");
						    }
						    if (!obj.isNull("acceleratorZone")) {
						    	acceleratorZone = obj.getString("acceleratorZone");
						    }
						    if (!obj.isNull("timingDomain")) {
						    	timingDomain = obj.getString("timingDomain");
						    }
						    if (!obj.isNull("dbId")) {
						    	dbId = obj.getInt("dbId");
						    }

						    msg = String.format("%-50s [%-8d]: %-10s| %-30s| %-20s (%2d.%-2d.%-2d)| %-15s| %-15s| %-15s", deviceName, dbId, deviceFecName, serverName, className, classVersionMajor, classVersionMinor, classVersionTiny, accelerator, acceleratorZone, timingDomain);
						    LOGGER.info(msg);
						}
					}
				}
				else {
					// Reached when the body is exactly []; unlike a failed request, this case is
					// only logged and nothing is thrown.
					LOGGER.error("No devices found for deploy-unit " + duName + " in the " + environment + " database with " + url + ": " + res);
				}
			}
			else {
				LOGGER.error("Bad result for " + url + ". (Status code: " + statusCode + ")");
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
			throw new FesaException(e.getMessage());
		}
	}


	
	
	/**
	 * Existing methods for the database management.
	 */
	
	public void setReleaseDatabase(String releaseDatabase) {
		// Maps the release database name to a service environment and to the shared environment
		// string. SEMI_PRO_GSI is handled exactly like PRO_GSI. An unknown name selects the
		// development service but leaves the environment string as it was, so later exports still
		// follow the previous environment.
		DbEnvironment newEnv = null;
		switch (releaseDatabase) {
			case "PRO_GSI":
				newEnv = DbEnvironment.PRO_GSI;
	            environment = "Production";
				break;
			case "SEMI_PRO_GSI":
				newEnv = DbEnvironment.PRO_GSI;
	            environment = "Production";
				break;
			case "INT_GSI":
				newEnv = DbEnvironment.INT_GSI;
	            environment = "Integration";
				break;
			case "DEV_GSI":
				newEnv = DbEnvironment.DEV_GSI;
	            environment = "Development";
				break;
			default: 
				newEnv = DbEnvironment.DEV_GSI;
				break;
		}
		// Compared by enum identity; switching between PRO_GSI and SEMI_PRO_GSI gives the same
		// value and triggers no refresh.
		if (newEnv != dbEnvironment) {
			this.dbEnvironment = newEnv;
			updateDataManagementService();
		}
	}

	/**
	 * Fetches all three services regardless of the chosen environment, so any environment branch
	 * finds a handle in place.
	 */
	protected void updateDataManagementService() {
		this.dataManagementServiceDev = FesaDataManagementClient.getInstance(DbEnvironment.DEV_GSI).getDataManagementService();
		this.dataManagementServiceInt = FesaDataManagementClient.getInstance(DbEnvironment.INT_GSI).getDataManagementService();
		this.dataManagementServicePro = FesaDataManagementClient.getInstance(DbEnvironment.PRO_GSI).getDataManagementService();
	}

	public void setCredentialProvider(CredentialProvider credentialProvider) {
		this.credentialProvider = credentialProvider;
	}

	
	/**
	 * 
	 * FESA 3 database export API.
	 */
	
	/**
	 * Export to the database the instantiation XML or an instance subset.
	 * 
	 * @param fesaDocument FesaDocument which should be exported.
	 * 
	 * @return true
	 */
	@Override
	public boolean export(FesaDocument fesaDocument) throws FesaException {
		// Services are looked up again on every export, so this works even when setReleaseDatabase
		// was never called.
		this.dataManagementServiceDev = FesaDataManagementClient.getInstance(DbEnvironment.DEV_GSI).getDataManagementService();
		this.dataManagementServiceInt = FesaDataManagementClient.getInstance(DbEnvironment.INT_GSI).getDataManagementService();
		this.dataManagementServicePro = FesaDataManagementClient.getInstance(DbEnvironment.PRO_GSI).getDataManagementService();

		/**
		 * Check if a subset is to be exported and generate the subset files via the synchronizer.
		 */
		if (isSubsetDefined(fesaDocument)) {
			// When subsets are declared, the generated subset files are exported and this document
			// itself is not sent; the empty CPU string is passed on to their design and deployment
			// inserts.
			generateSubsetsAndExport(fesaDocument, "");
			return true;
		}

		LOGGER.debug("Exporting {} to FESA3 database", fesaDocument.getName());

		try {
			if (fesaDocument.isInstantiationClass()) {
				InstantiationClass entity = (InstantiationClass)fesaDocument.read();
				// Documents on a development FESA version are refused before anything is sent.
				if (entity.getVersion().isDev()) {
					throw new FesaException("Could not export " + fesaDocument.getName() + " to database because FESA version is DEV");
				}
				// The file is sent as it is stored on disk, not as the in-memory entity.
				String xml = FileUtils.readFile(fesaDocument);

				// Only the first server-name node counts; without one, the FEC name in the final
				// log stays empty.
				List<Node> nl = entity.getNodes(XPATH_SERVER_NAME);
				String fecName = "";
				if (nl.size() > 0) {
					fecName = nl.get(0).getTextContent();

					/**
					 * Strip the domain part from the server name.
					 */
					int pos = fecName.lastIndexOf(".");
					// With no dot, lastIndexOf gives -1 and the whole name is kept.
					fecName = fecName.substring(pos+1, fecName.length());
				}
				// Each environment inserts the XML, then extracts the stored unit by deploy unit
				// and server name, and copies database device IDs into the local file. An
				// extraction or update failure is only logged, because the insert has already
				// succeeded.
				if ("Production".equals(environment) || "inUse".equals(environment)) {
					LOGGER.debug("Exporting {} to operational FESA3 database", fesaDocument.getName());
					dataManagementServicePro.insertInstantiationUnit(xml, credentialProvider.getUserName(), MODE);

					/**
					 * Update local instance files with FESA ID from the database.
					 */
					try {
						String extractedXml = dataManagementServicePro.extractInstantiationUnit(entity.getDeployUnitName(), entity.getServerName());
						if (extractedXml == null || extractedXml.isEmpty()) {
							LOGGER.warn("Unable to extract instantiation unit {} for deploy unit {} (empty response from db)", entity.getServerName(), entity.getDeployUnitName());
						}
						// updateLocalEntity is true only when at least one ID was added, so the
						// document is rewritten only then; a failure to parse the extracted XML
						// lands in the catch.
						if (updateLocalEntity(entity, extractedXml)) {
							fesaDocument.write(entity);
							LOGGER.info("Instance document {} updated with information from the FESA database.", entity.getName());
						}
					} catch (Exception e) {
						LOGGER.error(e.getMessage());
						LOGGER.error("Error synchronizing local instance file with database information.", e);
					}
				}
				else if ("Development".equals(environment)) {
					LOGGER.debug("Exporting {} to development FESA3 database", fesaDocument.getName());
					dataManagementServiceDev.insertInstantiationUnit(xml, credentialProvider.getUserName(), MODE);

					/**
					 * Update local instance files with FESA ID from the database.
					 */
					try {
						String extractedXml = dataManagementServiceDev.extractInstantiationUnit(entity.getDeployUnitName(), entity.getServerName());
						if (extractedXml == null || extractedXml.isEmpty()) {
							LOGGER.warn("Unable to extract instantiation unit {} for deploy unit {} (empty response from db)", entity.getServerName(), entity.getDeployUnitName());
						}
						if (updateLocalEntity(entity, extractedXml)) {
							fesaDocument.write(entity);
							LOGGER.info("Instance document {} updated with information from the FESA database.", entity.getName());
						}
					} catch (Exception e) {
						LOGGER.error(e.getMessage());
						LOGGER.error("Error synchronizing local instance file with database information.", e);
					}
				}
				else if ("Integration".equals(environment)) {
					LOGGER.debug("Exporting {} to integration system FESA3 database", fesaDocument.getName());
					dataManagementServiceInt.insertInstantiationUnit(xml, credentialProvider.getUserName(), MODE);

					/**
					 * Update local instance files with FESA ID from the database.
					 */
					try {
						String deploymentUnitName = entity.getDeployUnitName();
						String fecNameUnit = entity.getFecName();
						String serverName = entity.getServerName();
						String deploymentUnitVersion = entity.getDeployUnitVersion().toString();

						new InstantiationUnitDefinition(deploymentUnitName, fecNameUnit, serverName, deploymentUnitVersion);
						
						String extractedXml = dataManagementServiceInt.extractInstantiationUnit(entity.getDeployUnitName(), entity.getServerName());
						if (extractedXml == null || extractedXml.isEmpty()) {
							LOGGER.warn("Unable to extract instantiation unit {} for deploy unit {} (empty response from db)", entity.getServerName(), entity.getDeployUnitName());
						}
						if (updateLocalEntity(entity, extractedXml)) {
							fesaDocument.write(entity);
							LOGGER.info("Instance document {} updated with information from the FESA database.", entity.getName());
						}
					} catch (Exception e) {
						LOGGER.error(e.getMessage());
						LOGGER.error("Error synchronizing local instance file with database information.", e);
					}
				}
				LOGGER.info("FESA instance " + fesaDocument.getName() + " for FEC " + fecName + " inserted into DB.");
			}
			else if (fesaDocument.getName().endsWith(".instancesubset")) {
				FesaEntity entity = fesaDocument.read();
				if (entity.getVersion().isDev()) {
					throw new FesaException("Could not export " + fesaDocument.getName() + " to database because FESA version is DEV");
				}
				String xml = FileUtils.readFile(fesaDocument);
				// The cast needs the read entity to be an InstantiationClass; otherwise the
				// ClassCastException is wrapped by the outer catch.
				InstantiationClass instance = (InstantiationClass)entity;
				String fecName = instance.getFecName();

				if ("Production".equals(environment) || "inUse".equals(environment)) {
					LOGGER.info("Exporting {} to operational FESA3 database", fesaDocument.getName());
					dataManagementServicePro.insertInstantiationUnit(xml, credentialProvider.getUserName(), MODE);
				}
				else if ("Development".equals(environment)) {
					LOGGER.info("Exporting {} to development FESA3 database", fesaDocument.getName());
					dataManagementServiceDev.insertInstantiationUnit(xml, credentialProvider.getUserName(), MODE);
				}
				else if ("Integration".equals(environment)) {
					LOGGER.info("Exporting {} to integration system FESA3 database", fesaDocument.getName());
					dataManagementServiceInt.insertInstantiationUnit(xml, credentialProvider.getUserName(), MODE);
				}
				LOGGER.info("Subset FESA instance " + fesaDocument.getName() + " for FEC " + fecName + " inserted into DB.");
			}
			else {
				// Anything else is rejected; the outer catch wraps this exception too, under the
				// generic export message.
				throw new FesaException("Could not export " + fesaDocument.getName() + ". Document is not an instantiation class");
			}
		} catch (Exception e) {
			LOGGER.error("Could not export to database: " + fesaDocument.getName());
			LOGGER.error(e.getMessage());
			throw new FesaException("Could not export to database: " + fesaDocument.getName(), e);
		}

		return true;
	}

	
	/**
	 * Export to the database the provided FESA file, and subsets, if existing for target cpu.
	 *      
	 * @param fesaDocument FesaDocument which should be exported.
	 * @param cpu  CPU model for which the FESA document should be exported.
	 *              
	 * @return true
	 */
	@Override
	public boolean export(FesaDocument fesaDocument, String cpu) throws FesaException {
		LOGGER.debug("Exporting {} for cpu {} to FESA3 database", fesaDocument.getName(), cpu);
		// The DEV check runs before subset detection here, so unlike the one-argument export it
		// also covers documents that take the subset route.
		FesaEntity entity = fesaDocument.read();
		if (entity.getVersion().isDev()) {
			throw new FesaException("Could not export " + fesaDocument.getName() + " to database because FESA version is DEV");
		}
		this.dataManagementServiceDev = FesaDataManagementClient.getInstance(DbEnvironment.DEV_GSI).getDataManagementService();
		this.dataManagementServiceInt = FesaDataManagementClient.getInstance(DbEnvironment.INT_GSI).getDataManagementService();
		this.dataManagementServicePro = FesaDataManagementClient.getInstance(DbEnvironment.PRO_GSI).getDataManagementService();

		/**
		 * Check if a subset is to be exported and generate the subset files via the synchronizer.
		 */
		if (isSubsetDefined(fesaDocument)) {
			generateSubsetsAndExport(fesaDocument, cpu);
			return true;
		}

		try {
			String xml = FileUtils.readFile(fesaDocument);
			if (fesaDocument.isDesignClass()) {
				// Design classes are sent with evaluated constant values from prepareForExport,
				// while the other kinds below send the raw file.
				String xmlDesign = prepareForExport(fesaDocument);
				try {
					// Production and integration first reject a version already stored, through
					// designVersionDBCheck; development inserts with no such check.
					if ("Production".equals(environment) || "inUse".equals(environment)) {
						designVersionDBCheck(fesaDocument, environment);
						LOGGER.info("Exporting {} to operational FESA3 database", fesaDocument.getName());
						dataManagementServicePro.insertClassDesign(xmlDesign, credentialProvider.getUserName(), cpu);
					}
					else if ("Development".equals(environment)) {
						LOGGER.info("Exporting {} to development FESA3 database", fesaDocument.getName());
						dataManagementServiceDev.insertClassDesign(xmlDesign, credentialProvider.getUserName(), cpu);
					}
					else if ("Integration".equals(environment)) {
						designVersionDBCheck(fesaDocument, environment);
						LOGGER.info("Exporting {} to integration system FESA3 database", fesaDocument.getName());
						dataManagementServiceInt.insertClassDesign(xmlDesign, credentialProvider.getUserName(), cpu);
					}
				} catch (Exception e) {
					LOGGER.error(e.getMessage());
					throw new FesaException("Could not export to database: " + fesaDocument.getName() + " for cpu " + cpu, e);
				}
				LOGGER.info("Class " +  fesaDocument.getName() + " inserted into database.");
			}
			else if (fesaDocument.isDeployUnit()) {
				try {
					if ("Production".equals(environment) || "inUse".equals(environment)) {
			            // Production also requires the deploy unit's FESA version to be at least
			            // 4.2.0; with an older one, an error is logged and nothing is inserted.
			            if (entity.getFesaVersion().greaterOrEqual(new Version("4.2.0"))) {
			            	designVersionDBCheck(fesaDocument, environment);
			            	LOGGER.info("Exporting {} to operational FESA3 database", fesaDocument.getName());
			            	dataManagementServicePro.insertDeployment(xml, credentialProvider.getUserName(), cpu);
			            }
			            else {
							LOGGER.error("Could not export {} to productive FESA3 database because of wrong FESA3 version. Must be FESA3 4.2.0 or above.", fesaDocument.getName());
			            }
					}
					else if ("Development".equals(environment)) {
						LOGGER.info("Exporting {} to development FESA3 database", fesaDocument.getName());
						dataManagementServiceDev.insertDeployment(xml, credentialProvider.getUserName(), cpu);
					}
					else if ("Integration".equals(environment)) {
						designVersionDBCheck(fesaDocument, environment);
						LOGGER.info("Exporting {} to integration system FESA3 database", fesaDocument.getName());
						dataManagementServiceInt.insertDeployment(xml, credentialProvider.getUserName(), cpu);
					}
				} catch (Exception e) {
					LOGGER.error(e.getMessage());
					throw new FesaException("Could not export to database: " + fesaDocument.getName() + " for cpu " + cpu, e);
				}
				LOGGER.info("Deploy-unit " + fesaDocument.getName() + " inserted into database.");
			}
			else if (fesaDocument.getName().endsWith(".subset")) {
				try {
					if ("Production".equals(environment) || "inUse".equals(environment)) {
						designVersionDBCheck(fesaDocument, environment);
						LOGGER.info("Exporting {} to operational FESA3 database", fesaDocument.getName());
						dataManagementServicePro.insertClassDesign(xml, credentialProvider.getUserName(), cpu);
					}
					else if ("Development".equals(environment)) {
						LOGGER.info("Exporting {} to development FESA3 database", fesaDocument.getName());
						dataManagementServiceDev.insertClassDesign(xml, credentialProvider.getUserName(), cpu);
					}
					else if ("Integration".equals(environment)) {
						designVersionDBCheck(fesaDocument, environment);
						LOGGER.info("Exporting {} to integration system FESA3 database", fesaDocument.getName());
						dataManagementServiceInt.insertClassDesign(xml, credentialProvider.getUserName(), cpu);
					}
				} catch (Exception e) {
					LOGGER.error(e.getMessage());
					throw new FesaException("Could not export to database: " + fesaDocument.getName() + " for cpu " + cpu, e);
				}
				LOGGER.info("Subset class " +  fesaDocument.getName() + " inserted into database.");
			}
			else if (fesaDocument.getName().endsWith(".deploysubset")) {
				try {
					if ("Production".equals(environment) || "inUse".equals(environment)) {
						designVersionDBCheck(fesaDocument, environment);
						LOGGER.info("Exporting {} to operational FESA3 database", fesaDocument.getName());
						dataManagementServicePro.insertDeployment(xml, credentialProvider.getUserName(), cpu);
					}
					else if ("Development".equals(environment)) {
						LOGGER.info("Exporting {} to development FESA3 database", fesaDocument.getName());
						dataManagementServiceDev.insertDeployment(xml, credentialProvider.getUserName(), cpu);
					}
					else if ("Integration".equals(environment)) {
						designVersionDBCheck(fesaDocument, environment);
						LOGGER.info("Exporting {} to integration system FESA3 database", fesaDocument.getName());
						dataManagementServiceInt.insertDeployment(xml, credentialProvider.getUserName(), cpu);
					}
				} catch (Exception e) {
					LOGGER.error(e.getMessage());
					throw new FesaException("Could not export to database: " + fesaDocument.getName() + " for cpu " + cpu, e);
				}
				LOGGER.info("Subset deploy-Unit " +  fesaDocument.getName() + " inserted into database.");
			}
		}
		catch (Exception e) {
			LOGGER.error(e.getMessage());
			throw new FesaException("Could not export to database: " + fesaDocument.getName() + " for cpu " + cpu, e);
		}

		return true;
	}

    /**
     * Sends the prepared subset documents in list order. originalDocument supplies the instance
     * data for ID copying and is the file rewritten with database IDs. Returns true once every
     * document has been handled.
     */
    public boolean exportAllSubsets(FesaDocument originalDocument, List<FesaDocument> fesaDocuments, String cpu) throws FesaException {
        List<String> xmls = new ArrayList<>();
        List<FesaDocument> preparedDocuments = new ArrayList<>();
        LOGGER.debug("Exporting FESA designs for cpu {} to FESA3 database", cpu);

        // A document that fails preparation is printed and skipped; only the ones that succeeded
        // are kept, so xmls and preparedDocuments stay index-aligned.
        for (FesaDocument fesaDoc : fesaDocuments) {
			try {
				xmls.add(prepareForExport(fesaDoc));
				preparedDocuments.add(fesaDoc);
				LOGGER.info(fesaDoc.getName() + " prepared for DB export.");
			} catch (FesaException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
        // Reassigning the list keeps index i on the document whose XML is being sent: with three
        // inputs where the second fails, xmls holds x0 and x2, and the list holds d0 and d2.
        fesaDocuments = preparedDocuments;
        String extractedXml = "";
		String deploymentUnitName = "";
		String fecNameUnit = "";
		String serverName = "";
		String deploymentUnitVersion = "";

        // Instance fields come from the original document; for a design or deploy-unit original
        // they stay empty, and updateLocalEntity changes nothing.
        FesaEntity entity = originalDocument.read();
		if (entity instanceof InstantiationClass) {
			InstantiationClass ic = (InstantiationClass)entity;

			deploymentUnitName = ic.getDeployUnitName();
			fecNameUnit = ic.getFecName();
			serverName = ic.getServerName();
			deploymentUnitVersion = ic.getDeployUnitVersion().toString();
		}

        int i = 0;
        for (String xml : xmls) {
            try {
                // The kind is chosen by testing whether the document's extension is a substring of
                // each suffix, in the order .subset, .deploysubset, .instancesubset; the first
                // match wins.
                if ("Production".equals(environment) || "inUse".equals(environment)) {

                	/**
                	 *	Export to operational database.
                	 */
                    if (".subset".contains(fesaDocuments.get(i).getExtension())) {
                    	// Only class subsets get the stored-version check; deploy and instance
                    	// subsets are sent without it.
                    	designVersionDBCheck(fesaDocuments.get(i), environment);
                        LOGGER.info("Exporting FESA class design {} to operational FESA3 database", fesaDocuments.get(i).getName());
                        dataManagementServicePro.insertClassDesign(xml, credentialProvider.getUserName(), cpu);
                    }
                    else if (".deploysubset".contains(fesaDocuments.get(i).getExtension())) {
                        LOGGER.info("Exporting FESA deploy-unit {} to operational FESA3 database", fesaDocuments.get(i).getName());
                        dataManagementServicePro.insertDeployment(xml, credentialProvider.getUserName(), cpu);
                    }
                    else if (".instancesubset".contains(fesaDocuments.get(i).getExtension())) {
                        LOGGER.info("Exporting FESA instance {} to operational FESA3 database", fesaDocuments.get(i).getName());
                        dataManagementServicePro.insertInstantiationUnit(xml, credentialProvider.getUserName(), MODE);

                        /**
                         * Update local instance files with FESA ID from the database.
                         */
                        try {
                        	try {
								new InstantiationUnitDefinition(deploymentUnitName, fecNameUnit, serverName, deploymentUnitVersion);
								// Production and development extract by deploy unit and server
								// name, while integration passes a definition object built from
								// all four instance fields.
								extractedXml = dataManagementServicePro.extractInstantiationUnit(deploymentUnitName, serverName);
		                    	if (extractedXml == null || extractedXml.isEmpty()) {
		                    		LOGGER.warn("Unable to extract instantiation unit {} for deploy unit {} (empty response from db)", serverName, deploymentUnitName);
		                    	}
							} catch (Exception e) {
								LOGGER.error(e.getMessage());
							}
                            if (extractedXml == null || extractedXml.isEmpty()) {
                                LOGGER.warn("Unable to extract instantiation unit {} for deploy unit {} (empty response from production database)", serverName, deploymentUnitName);
                            }
                            // The original document is rewritten after each instance subset that
                            // added at least one ID.
                            if (updateLocalEntity(entity, extractedXml)) {
                                originalDocument.write(entity);
                            }
                        } catch (Exception e) {
                            LOGGER.error(e.getMessage());
                            LOGGER.error("Error synchronizing local instance file with production database information.", e);
                        }
                    }
                }
                else if ("Development".equals(environment)) {
                    if (".subset".contains(fesaDocuments.get(i).getExtension())) {
                        LOGGER.info("Exporting FESA class design {} to development FESA3 database", fesaDocuments.get(i).getName());
                        dataManagementServiceDev.insertClassDesign(xml, credentialProvider.getUserName(), cpu);
                    }
                    else if (".deploysubset".contains(fesaDocuments.get(i).getExtension())) {
                        LOGGER.info("Exporting FESA deploy-unit {} to development FESA3 database", fesaDocuments.get(i).getName());
                        dataManagementServiceDev.insertDeployment(xml, credentialProvider.getUserName(), cpu);
                    }
                    else if (".instancesubset".contains(fesaDocuments.get(i).getExtension())) {
                        LOGGER.info("Exporting FESA instance {} to development FESA3 database", fesaDocuments.get(i).getName());
                        dataManagementServiceDev.insertInstantiationUnit(xml, credentialProvider.getUserName(), MODE);

                        /**
                         * Update local instance files with FESA ID from the development database.
                         */
                		try {
                        	try {
								new InstantiationUnitDefinition(deploymentUnitName, fecNameUnit, serverName, deploymentUnitVersion);
								extractedXml = dataManagementServiceDev.extractInstantiationUnit(deploymentUnitName, serverName);
		                    	if (extractedXml == null || extractedXml.isEmpty()) {
									LOGGER.warn("Unable to extract instantiation unit {} for deploy unit {} (empty response from db)", serverName, deploymentUnitName);
		                    	}
							} catch (Exception e) {
								LOGGER.error(e.getMessage());
							}
                            if (extractedXml == null || extractedXml.isEmpty()) {
                                LOGGER.warn("Unable to extract instantiation unit {} for deploy unit {} (empty response from development database)", serverName, deploymentUnitName);
                            }
                            if (updateLocalEntity(entity, extractedXml)) {
                                originalDocument.write(entity);
                            }
                        } catch (Exception e) {
                            LOGGER.error(e.getMessage());
                            LOGGER.error("Error synchronizing local instance file with development database information.", e);
                        }
                    }
                }
                else if ("Integration".equals(environment)) {
                    if (".subset".contains(fesaDocuments.get(i).getExtension())) {
                    	designVersionDBCheck(fesaDocuments.get(i), environment);
                        LOGGER.info("Exporting FESA class design {} to integration FESA3 database", fesaDocuments.get(i).getName());
                        dataManagementServiceInt.insertClassDesign(xml, credentialProvider.getUserName(), cpu);
                    }
                    else if (".deploysubset".contains(fesaDocuments.get(i).getExtension())) {
                        LOGGER.info("Exporting FESA deploy-unit {} to integration FESA3 database", fesaDocuments.get(i).getName());
                        dataManagementServiceInt.insertDeployment(xml, credentialProvider.getUserName(), cpu);
                    }
                    else if (".instancesubset".contains(fesaDocuments.get(i).getExtension())) {
                        LOGGER.info("Exporting FESA instance {} to integration FESA3 database", fesaDocuments.get(i).getName());
                        dataManagementServiceInt.insertInstantiationUnit(xml, credentialProvider.getUserName(), MODE);

                        /**
                         * Update local instance files with FESA ID from the integration database.
                         */
                        try {
                        	try {
        						InstantiationUnitDefinition iud = new InstantiationUnitDefinition(deploymentUnitName, fecNameUnit, serverName, deploymentUnitVersion);
								// Here the definition object itself is passed to the extraction
								// call, unlike the production and development branches.
								extractedXml = dataManagementServiceInt.extractInstantiationUnit(iud);
		                    	if (extractedXml == null || extractedXml.isEmpty()) {
		                    		LOGGER.warn("Unable to extract instantiation unit {} for deploy unit {} (empty response from db)", serverName, deploymentUnitName);
		                    	}
							} catch (Exception e) {
								LOGGER.error(e.getMessage());
							}
                            if (extractedXml == null || extractedXml.isEmpty()) {
                                LOGGER.warn("Unable to extract instantiation unit {} for deploy unit {} (empty response from integration database)", serverName, deploymentUnitName);
                            }
                            if (updateLocalEntity(entity, extractedXml)) {
                                originalDocument.write(entity);
                            }
                        } catch (Exception e) {
                            LOGGER.error(e.getMessage());
                            LOGGER.error("Error synchronizing local instance file with integration database information.", e);
                        }
                    }
                }
            } catch (Exception e) {
                LOGGER.error(e.getMessage());
                throw new FesaException("Could not export FESA instantiation unit to database for cpu " + cpu, e);
            }
            i++;
        }

		return true;
	}


	public List<InstantiationDefinition> getInstantiationDefinitions(String deployUnitName) {
		// The units stored in the current environment's database; the FEC configuration is the plain timing file.
		List<InstantiationDefinition> definitions = new ArrayList<>();
		// Units come from the service of the current environment, looked up fresh rather than
		// taken from the cached fields.
		for (InstantiationUnitDefinition unit : getCurrentDataManagementService().getInstantiationUnitDefinitions(deployUnitName)) {
			// The configuration text holds one timing element carrying the FEC name, e.g.
			// fec="fec01" for that FEC.
			definitions.add(new InstantiationDefinition(unit.getDeploymentUnitName(), unit.getFecName(), unit.getServerName(),
					unit.getDeploymentUnitVersion(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<timing fec=\"" + unit.getFecName() + "\"/>\n"));
		}
		return definitions;
	}


	public FesaDocument extractInstantiation(InstantiationDefinition instantiationDef, File fecFolder) throws FesaException {
		String xml = getCurrentDataManagementService().extractInstantiationUnit(new InstantiationUnitDefinition(instantiationDef.getDeployUnitName(),
				instantiationDef.getFecName(), instantiationDef.getServerName(), instantiationDef.getVersion()));
		// Only a null answer is reported as absent, together with the environment name; an empty
		// string is written out like any other result.
		if (xml == null) {
			throw new FesaException("Instantiation unit " + instantiationDef.getServerName() + " is not in the " + environment + " database.");
		}
		// The file name depends only on the deploy unit, DeviceData_<deploy unit>.instance inside
		// fecFolder, so units of the same deploy unit share one file name there.
		FesaDocument instance = new FesaDocument(fecFolder, "DeviceData_" + instantiationDef.getDeployUnitName() + ".instance");
		try {
			FileUtils.writeFile(instance, xml);
		} catch (IOException e) {
			throw new FesaException("Could not write " + instance.getAbsolutePath(), e);
		}
		return instance;
	}


	private FesaDataManagementService getCurrentDataManagementService() {
		// Only Development and Integration are mapped explicitly; Production, inUse and any other
		// value select the production service.
		DbEnvironment current = "Development".equals(environment) ? DbEnvironment.DEV_GSI : "Integration".equals(environment) ? DbEnvironment.INT_GSI : DbEnvironment.PRO_GSI;
		return FesaDataManagementClient.getInstance(current).getDataManagementService();
	}


	/**
	 * Always returns null, whatever the arguments.
	 */
	public String extractFesa210Class(String className, String classVersion) {
		return null;
	}


	/**
	 * Spring calls this after property injection; it sets nothing up, and the services come from
	 * setReleaseDatabase or from the export methods.
	 */
	public void afterPropertiesSet() throws Exception {
	}

	
	
	/**
	 * Additional sub-methods to support the control system FESA database API.
	 */
	

	/**
	 * @param document FesaDocument to be checked
	 * @return true or false
	 */
	private boolean isSubsetDefined(FesaDocument document) {

		// Subset status always comes from a class design: the document itself, the last class of a
		// deploy unit, or the last class of the deploy unit an instance names. Any read failure is
		// logged and gives false.
		try {
			FesaEntity entity = document.read();
			if (document.isDesignClass()) {
				return getSubsetDefinition(document.getAbsolutePath());
			}
			else if (document.isDeployUnit()) {
				DeployUnit d = (DeployUnit)entity;
				List<DesignClassHeader> lc = d.getClasses();
				String className = "";
				// The loop keeps only the last class name, so a deploy unit with several classes
				// is judged by its final one; with no classes the name stays empty, the class path
				// cannot be read, and the result is false.
				for (DesignClassHeader h : lc) {
					className = h.getName();
				}
				// The class project is expected next to this one: for class Foo the path is
				// <project>/../Foo/src/Foo.design.
				String path2Class = document.getProjectPath() + "/../" + className + File.separator + "src" + File.separator + className + ".design";
				return getSubsetDefinition(path2Class);
			}
			else if (document.isInstantiationClass()) {
				List<Node> nl = entity.getNodes(XPATH_DU_NAME);
				String duName = "";
				if (nl.size() > 0) {
					duName = nl.get(0).getTextContent();
				}
				// The deploy-unit file is looked up as <project>/src/<deploy unit>.deploy inside
				// the instance's own project.
				String duFile = document.getProjectPath() + File.separator + "src" + File.separator + duName + ".deploy";
				FesaDocument duDesign = new FesaDocument(duFile);
				FesaEntity duEntity = duDesign.read();
				DeployUnit d = (DeployUnit)duEntity;
				List<DesignClassHeader> lc = d.getClasses();
				String className = "";
				for (DesignClassHeader h : lc) {
					className = h.getName();
				}
				String path2Class = document.getProjectPath() + "/../" + className + File.separator + "src" + File.separator + className + ".design";
				return getSubsetDefinition(path2Class);
			}
		}
		catch (Exception e) {
			LOGGER.error(e.getMessage());
		}

		return false;
	}

	
	/**
	 * @param path2Class	Path to design class
	 * @return true or false
	 */
	boolean getSubsetDefinition(String path2Class) {
		try {
			// Check document class
			FesaDocument classDesign = new FesaDocument(path2Class);
			FesaEntity classEntity = classDesign.read();
			// A single subset node is enough; a read error is logged and counts as no subsets.
			List<Node> nl = classEntity.getNodes(XPATH_SUBSETS);
			if (nl.size() > 0) {
				return true;
			}
		}
		catch (Exception e) {
			LOGGER.error(e.getMessage());
		}
		
		return false;
	}
	
	
	/**
	 * Generate Subsets and export.
	 * 
	 * @param fesaDocument FesaDocument which should be exported.
	 * @param cpu CPU model for which the FESA document should be exported.
	 * @throws FesaException
	 */
	private void generateSubsetsAndExport(FesaDocument fesaDocument, String cpu) throws FesaException {
		
		FesaEntity entity = fesaDocument.read();
		// The synchronizer is chosen by the document's FESA version and writes the subset files; a
		// null result skips the export completely.
		Synchronizer synchronizer = SynchronizerFactory.getInstance().getSynchronizer(entity.getFesaVersion());
		String path = null;
		
		if (synchronizer.synchronizeSubsets(fesaDocument) != null ) {
			
			// Design and deploy-unit subsets go to a subset folder beside the document's parent
			// folder, so for <project>/src/Foo.design this is <project>/subset; for an instance,
			// the subset folder sits next to the instance file.
			path = fesaDocument.getParentFile().getParentFile().getAbsolutePath() + File.separator + "subset";
			if (fesaDocument.getName().endsWith(".instance")) {
				path = fesaDocument.getParentFile().getAbsolutePath() + File.separator + "subset";
				LOGGER.trace("Path of instance subset: {} " + path);
			}
			else {
				LOGGER.trace("Path of subset file: {}" + path);
			}
			
			LOGGER.info("Subset(s) for {} are created in {}.", fesaDocument.getName(), path);
			
	        // create filter for subset files
	        File subsetDirectory = new File(path);
	        FilenameFilter subsetListFilter = new FilenameFilter() {

	            @Override
	            public boolean accept(File dir, String name) {
	                // Coarse name filter; the loop below keeps only the three exact suffixes.
	                if (name.contains("subset")) {
	                    return true;
	                } else {
	                    return false;
	                }
	            }
	        };
	        // list all subset files in the directory
	        File[] subsetFiles = subsetDirectory.listFiles(subsetListFilter);
	        // Every file with one of the three suffixes in that folder is exported, not only the
	        // ones just generated for this document.
	        if (subsetFiles.length != 0) {
		        List<FesaDocument> subset_xmls = new ArrayList<>();
		        for(File sFile :  subsetFiles){
		        	FesaDocument f = new FesaDocument(sFile);
		        	if (f.getName().endsWith(".subset")) {
		    			subset_xmls.add(f);
		        	}
		        	if (f.getName().endsWith(".deploysubset")) {
		    			subset_xmls.add(f);
		        	}
		        	if (f.getName().endsWith(".instancesubset")) {
		    			subset_xmls.add(f);
		        	}
		        }
	
		        /**
		         * Export subsets to the database.
		         */
		        if (subset_xmls.size() > 0) {
		        	// The returned true is ignored; failures arrive here as FesaException and
		        	// propagate to the export caller.
		        	exportAllSubsets(fesaDocument, subset_xmls, cpu);
		        }
	        }
		}
	}

    /**
     * Retrieve warning messages which are lab-specific to be checked prior to export.
     *
     * @param fesaDocument FesaDocument which should be exported.
     * @return Warnings specific to labs.
     */
    public String[] getLabSpecificWarnings(FesaDocument fesaDocument) throws FesaException {

    	String[] labSpecificWarnings;
    	
        try {
        	// Only delegates; any exception is rewrapped with the export message.
        	labSpecificWarnings = getLabSpecificCriticalWarnings(fesaDocument);
        }
        catch (Exception e) {
            throw new FesaException("Could not export " + fesaDocument.getName(),e);
        }
        
        return labSpecificWarnings;
    }

    /**
     * Retrieve critical warning messages which are lab-specific to be checked prior to export.
     *
     * @param fesaDocument FesaDocument which should be exported.
     * @return Warnings specific to labs.
     */
    public String[] getLabSpecificCriticalWarnings(FesaDocument fesaDocument) throws FesaException {

		try {
	        // Nothing is ever added to the list, so the method always returns an empty array.
	        List<String> specificCriticalWarnings = new ArrayList<>();

			if (specificCriticalWarnings.isEmpty()) {
				return new String[0];
			}
			
			return specificCriticalWarnings.toArray(new String[specificCriticalWarnings.size()]);
		}
		catch (Exception e) {
			throw new FesaException("Could not export " + fesaDocument.getName(),e);
		}
	}
	
	/**
	 * @param localEntity
	 * @param databaseDocument
	 * @return modified
	 * @throws Exception
	 */
	private boolean updateLocalEntity(FesaEntity localEntity, String databaseDocument) throws Exception {
		// Copies database IDs into local devices that have no ID attribute, matching devices by
		// name, and never overwrites an existing local ID. Returns true if at least one ID was
		// set; non-instance entities are left untouched and give false.
		boolean modified = false;
		
		if (localEntity instanceof InstantiationClass) {
			InstantiationClass localInstance = (InstantiationClass) localEntity;
			InstantiationClass databaseInstance = new InstantiationClass(XmlUtils.buildDocument(databaseDocument));
			List<Element> localDevices = localInstance.getAllDeviceElements();
			for (Element localDevice : localDevices) {
				// Example: a local device D1 without an ID, with database D1 holding ID 42,
				// receives 42; a local D2 that already has ID 7 is skipped whatever the database
				// holds.
				if (!localDevice.hasAttribute("ID")) {
					final String deviceName = localDevice.getAttribute("name");
					final Element databaseDevice = databaseInstance.getAnyDeviceElement(deviceName);
					String databaseId = "";
					if (databaseDevice != null) {
						databaseId = databaseDevice.getAttribute("ID");
						// getAttribute gives an empty string when the attribute is absent, so a
						// database device without an ID falls through to the warning.
						if (databaseId != null && !databaseId.isEmpty()) {
							localDevice.setAttribute("ID", databaseId);
							modified = true;
							LOGGER.info("Set device \"{}\" ID to {}", deviceName, databaseId);
						} else {
							LOGGER.warn("Device \"{}\" has no ID in database instance", deviceName);
						}
					} else {
						LOGGER.warn("Device \"{}\" not found in database instance", deviceName);
					}
				}
			}
		}
		
		return modified;
	}

	/**
	 *	Removes instantiation unit specified by serverName from the FESA database.
	 *
	 *	@param serverName Name of the instantiation unit.
	 */
	public void removeInstantiationUnit(String serverName) {
		try {
			// Removal in production is refused and only logged; development and integration
			// delegate to their own service.
			LOGGER.info("Removing devices from {} from {} FESA3 database...", serverName, environment.toLowerCase());
			if ("Production".equals(environment) || "inUse".equals(environment)) {
				LOGGER.error("");
				LOGGER.error("For removal of instances for " + serverName + " from the production environment please contact ACO/SER.");
				LOGGER.error("");
			}
			else if ("Development".equals(environment)) {
				dataManagementServiceDev.removeInstantiationUnit(serverName);
			}
			else if ("Integration".equals(environment)) {
				dataManagementServiceInt.removeInstantiationUnit(serverName);
			}
			LOGGER.info("Devices of {} from {} FESA3 database removed.", serverName, environment.toLowerCase());
		} catch (Exception e) {
			// Failures are logged with a hint and not rethrown, so callers see no error.
			LOGGER.error(e.getMessage());
			LOGGER.error(	"Could not remove devices from {} from FESA3 database.\n"  + 
							"Device(s) from this instantiation-unit are probably in use by the LSA database.\n" +
							"Please refer to the database experts from ACO/SER for further actions.", serverName);
		}
	}

	/**
	 * Empty body; calling it has no effect.
	 */
	public void promoteInstance(String serverName, String targetVersion, boolean allowUnusedMapping, boolean allowDefaultEvent, boolean allowChangeCustomTypes) {
		
	}

	/**
	 * For design classes, non-string constants get an evaluated-value attribute in the in-memory
	 * DOM, which is then serialised; the file on disk is not changed. If the constants view cannot
	 * be built, the raw file is sent instead, as it is for every other document kind.
	 */
	private String prepareForExport(FesaDocument fesaDocument) throws FesaException, IOException {
        if (fesaDocument.isDesignClass()) {
            final DesignClass designClass = (DesignClass) fesaDocument.read();
            ConstantsView constantsView = null;
            try {
                constantsView = new ConstantsView(designClass, fesaDocument.getProjectPath());
            } catch (Exception e) {
                LOGGER.error(e.getMessage());
            }

            if (constantsView != null) {
                for (Element constant : constantsView.getDesignConstants()) {
                    // String-typed constants are left without the attribute; every other type gets
                    // the value the view computes.
                    if (!constantsView.getType(constant).equals(DesignClass.ConstantType.STRING.toString())) {
                        constant.setAttribute(EVALUATED_VALUE_ATTR, constantsView.getEvaluatedValue(constant));
                    }
                }

                try {
                    return XmlUtils.nodeToString(designClass.getXmlDocument());
                } catch (Exception e) {
                    // A serialisation failure aborts with an empty message and the cause attached.
                    throw new FesaException("", e);
                }
            }
            return FileUtils.readFile(fesaDocument);
        }

        return FileUtils.readFile(fesaDocument);
    }
	
	/**
	 * Remove IDs from device instance elements.
	 * 
	 * @param fesaDocument FESA document object to be modified
	 * @throws FesaException
	 */
	public static void removeDeviceInstanceIDs(FesaDocument fesaDocument) throws FesaException {
		
		// Removes the ID attribute from every device element and writes the document back, even
		// when none had one; non-instance documents are left as they are. It undoes the ID copying
		// done after an instance export.
		try {
			if (fesaDocument.isInstantiationClass()) {
				FesaEntity entity = fesaDocument.read();
				InstantiationClass instanceDesign = (InstantiationClass)entity;
				String instanceName = fesaDocument.getName();
				
				List<Element> deviceInstances = instanceDesign.getAllDeviceElements();
		        for (Element d : deviceInstances) {
		        	// The ID is read before the check so the log can show the value being removed.
		        	String deviceID = d.getAttribute("ID");
		        	if (d.hasAttribute("ID")) {
		        		d.removeAttribute("ID");
		        		LOGGER.info("Remove ID " + deviceID + " from device-instance " + instanceName);
		        	}
		        }
		        fesaDocument.write(entity);
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
			throw new FesaException("Could not remove device IDs from " + fesaDocument.getName(), e);
		}
	}

	
	
	/**
	 * 
	 * Database access definitions.
	 */
	
	private static class DBAccess {
	    /**
	     * JDBC URL and account for one database; values are fixed at construction and only read
	     * through the getters.
	     */
	    private String db_url = "";
	    private String username = "";
	    private String password = "";

	    public String getDBUrl() { return db_url; }
	    public String getUsername() { return username; }
	    public String getPassword() { return password; }
	    
	    public DBAccess(String DBurl, String username, String password) {
	    	this.db_url = DBurl;
	    	this.username = username;
	    	this.password = password;
	    }
	}

	private static class DBEnv {
		/**
		 * Chosen by getDBAccess from the shared environment string; the development entry reuses
		 * the integration host and account.
		 */
		private static DBAccess PRO = new DBAccess("jdbc:oracle:thin:@AccDbP", "CONTROLSREAD", "<DB_PASSWORD_PRO>");
		private static DBAccess INT = new DBAccess("jdbc:oracle:thin:@AccDbT", "CONTROLSREAD", "<DB_PASSWORD_INT>");
		private static DBAccess DEV = new DBAccess("jdbc:oracle:thin:@AccDbT", "CONTROLSREAD", "<DB_PASSWORD_INT>");
		
		public static DBAccess getDBAccess() {
			// Production and inUse get PRO, Integration gets INT, and anything else, development
			// included, gets DEV.
			if (environment == "Production" || environment == "inUse") {
		    	return PRO;
		    }
		    else if (environment == "Integration") {
		    	return INT;
		    }
	    	return DEV;
		}
	}

	
	
	/**
	 * Timing configuration from the controls database.
	 */
	
	public static class DeviceConfiguration {
	    /**
	     * Result holder: accelerator, zone, and the timing text in the form group#code, or empty
	     * when either part is missing.
	     */
	    private String accelerator = "";
	    private String acceleratorZone = "";
	    private String timingConfiguration = "";
	    
	    public String getAccelerator() { return accelerator; }
	    public String getAcceleratorZone() { return acceleratorZone; }
	    public String getTimingConfiguration() { return timingConfiguration; }
	    
	    public DeviceConfiguration(String accelerator, String acceleratorZone, String timingConfiguration) {
	    	this.accelerator = accelerator;
	    	this.acceleratorZone = acceleratorZone;
	    	this.timingConfiguration = timingConfiguration;
	    }
	}
	
	/**
	 *	@param	deviceName  Device name.
	 *
	 *	@return	Device configuration data.
	 */
	public DeviceConfiguration getDeviceConfigurationUpdate(String deviceName) {
		DeviceConfiguration deviceConfiguration = null;
		
		// Connection data follows the shared environment string at the time of the call.
		String DB_URL = DBEnv.getDBAccess().getDBUrl();
		String USER = DBEnv.getDBAccess().getUsername();
		String PASS = DBEnv.getDBAccess().getPassword();

		// The connection and statement close automatically at the end of the block; the helpers
		// use the statement only to reach its connection.
		try (Connection conn = DriverManager.getConnection(DB_URL, USER, PASS);
		     Statement statement = conn.createStatement()) {
		    String accelerator = getAcceleratorPerDevice(statement, deviceName);
		    String acceleratorZone = getAcceleratorZonePerDevice(statement, deviceName);

		    /**
			 * Get document to retrieve timing domain codes.
			 */
			WRTimingConfigurationdocument = getTimingConfigurationDocument("/common/usr/timing/groupsAndEvents/TimingConfigurationWR_V1.xml");

		    // Must run after the timing configuration load above, because getTimingGroupCode reads
		    // that static document; the document is reloaded on every call.
		    String timingConfiguration = getTimingGroupPerDevice(statement, deviceName);
		    deviceConfiguration = new DeviceConfiguration(accelerator, acceleratorZone, timingConfiguration);
		}
		catch (SQLException e) {
		    // Only SQL errors are caught; the method then returns null, as it does when the
		    // connection cannot be opened.
		    e.printStackTrace();
		    LOGGER.error(e.getMessage());
		}

		return deviceConfiguration;
	}

	/**
	 * @param statement
	 * @param deviceName
	 * @return accelerator
	 */
	private String getAcceleratorPerDevice(Statement statement, String deviceName) {
		// The device name is bound into a LIKE with upper() on both sides, so matching ignores
		// case, and a % or _ in the name acts as a wildcard.
		String SELECT_ACCELERATOR_PER_DEVICE = "select DEVICE_NAME, ACCELERATOR_NAME from CONTROLS.DEVICE_TIMING_CONFIGURATION_V where upper(DEVICE_NAME) like upper(";
		String QUERY = SELECT_ACCELERATOR_PER_DEVICE + "?)";
	    LOGGER.debug(QUERY);
	    
	    String accelerator = "";
	    // device name is bound as a parameter
	    try (PreparedStatement preparedStatement = statement.getConnection().prepareStatement(QUERY)) {
	        preparedStatement.setString(1, deviceName);
	        ResultSet rs = preparedStatement.executeQuery();
	        // The result set is closed together with its prepared statement at the end of the try
	        // block.
	        LOGGER.trace("DB conn OK: " + rs.toString() + ", Result size: " + rs.getFetchSize());

	        // With several matching rows, the last one wins; with none, the result stays empty.
	        while (rs.next()) {
	        	accelerator = rs.getString("ACCELERATOR_NAME");
	            LOGGER.debug("ACCELERATOR_NAME: " + accelerator);
	        }
	    }
	    catch (SQLException e) {
	        e.printStackTrace();
		    LOGGER.error(e.getMessage());
	    }
	    
	    return accelerator;
	}

	/**
	 * @param statement
	 * @param deviceName
	 * @return acceleratorZone
	 */
	private String getAcceleratorZonePerDevice(Statement statement, String deviceName) {
		// Same lookup as for the accelerator but reading the zone column; the last matching row
		// wins, and the result is empty when nothing matches.
		String SELECT_ACCELERATOR_ZONE_PER_DEVICE = "select DEVICE_NAME, ACCELERATOR_ZONE_NAME from CONTROLS.DEVICE_TIMING_CONFIGURATION_V where upper(DEVICE_NAME) like upper(";
		String QUERY = SELECT_ACCELERATOR_ZONE_PER_DEVICE + "?)";
	    LOGGER.debug(QUERY);
	    
	    String acceleratorZone = "";
	    // device name is bound as a parameter
	    try (PreparedStatement preparedStatement = statement.getConnection().prepareStatement(QUERY)) {
	        preparedStatement.setString(1, deviceName);
	        ResultSet rs = preparedStatement.executeQuery();
	        LOGGER.trace("DB conn OK: " + rs.toString() + ", Result size: " + rs.getFetchSize());

	        while (rs.next()) {
	        	acceleratorZone = rs.getString("ACCELERATOR_ZONE_NAME");
	            LOGGER.debug("ACCELERATOR_ZONE_NAME: " +  acceleratorZone);
	        }
	    }
	    catch (SQLException e) {
	        e.printStackTrace();
		    LOGGER.error(e.getMessage());
	    }
	    
	    return acceleratorZone;
	}

	/**
	 * @param statement
	 * @param deviceName
	 * @return timing group and its code joined by '#', or an empty string
	 */
	private String getTimingGroupPerDevice(Statement statement, String deviceName) {
		// TIMING_GROUP_ID is selected too, but the returned code comes from the timing
		// configuration document, not from that column.
		String SELECT_TIMING_GROUP_PER_DEVICE = "select DEVICE_NAME, TIMING_GROUP, TIMING_GROUP_ID from CONTROLS.DEVICE_TIMING_CONFIGURATION_V where upper(DEVICE_NAME) like upper(";
		String QUERY = SELECT_TIMING_GROUP_PER_DEVICE + "?)";
	    LOGGER.debug(QUERY);
	    
	    String timingGroup = "";
	    String timingGroupID = "";
	    // device name is bound as a parameter
	    try (PreparedStatement preparedStatement = statement.getConnection().prepareStatement(QUERY)) {
	        preparedStatement.setString(1, deviceName);
	        ResultSet rs = preparedStatement.executeQuery();
	        LOGGER.trace("DB conn OK: " + rs.toString() + ", Result size: " + rs.getFetchSize());

	        // Each row overwrites group and code, so the last row decides: a group G1 whose
	        // document entry has code 12 returns G1#12.
	        while (rs.next()) {
	        	timingGroup = rs.getString("TIMING_GROUP");
	        	timingGroupID = getTimingGroupCode(timingGroup);
	            LOGGER.debug("TIMING_GROUP: " + timingGroup + ", TIMING_GROUP_ID: " + timingGroupID);
	        }
	    }
	    catch (SQLException e) {
	        e.printStackTrace();
		    LOGGER.error(e.getMessage());
	    }
	    
	    // Both parts are needed: a group missing from the document gives an empty code, and then
	    // the whole result is empty.
	    if (!timingGroup.isEmpty() && !timingGroupID.isEmpty()) {
		    return timingGroup + "#" + timingGroupID;
	    }
	    return "";
	}


	/**
	 *	@param	path		Path to timing configuration XML file.
	 *
	 *	@return document	Document to retrieve timing domain codes.
	 */
	private static Document getTimingConfigurationDocument(String path) {
		// Any read or parse failure gives null, after which getTimingGroupCode returns empty
		// codes.
		try	{
			File file = new File(path);
			return XmlUtils.buildDocument(file);
		}
		catch (Exception e) {
			LOGGER.error(e.getMessage());
		}

		return null;
	}

	/**
	 *	@param	timingGroupName	Timing domain name.
	 *
	 *	@return	timingGroupCode	Timing domain code.
	 */
	private static String getTimingGroupCode(String timingGroupName) {
		// Needs the document loaded by getDeviceConfigurationUpdate; without it, every code is
		// empty.
		if (WRTimingConfigurationdocument == null) {
			LOGGER.error("WR timing configuration document not available.");
			return "";
		}
		
		Element parent = WRTimingConfigurationdocument.getDocumentElement();
		String timingGroupCode = "";

		try {
			// The first matching timingDomain element that has attributes supplies its code
			// attribute; with no match, the result stays empty.
			NodeList nl = XPathAPI.selectNodeList(parent, "//timing-configuration/accelerator/timingDomain[@name=\"" + timingGroupName + "\"]");
			if (nl != null) {
				for (int i = 0; i < nl.getLength(); i++) {
					if (nl.item(i).hasAttributes()) {
						NamedNodeMap nm = nl.item(i).getAttributes();
						timingGroupCode = nm.getNamedItem("code").getNodeValue();

						return timingGroupCode;
					}
				}
			} else {
				LOGGER.error("Timing group " + timingGroupName + " not found in WR timing configuration.");
			}
		}
		catch (TransformerException e) {
			// XPath errors are logged and give an empty code.
			LOGGER.error(e.getMessage());
		}

		return timingGroupCode;
	}

}
