/*
 * Stand-in for the FESA database REST API and the lab WebDAV server (see README): one HTTP server on
 * localhost that answers the REST queries from the configuration-DB stand-in's store and keeps uploaded
 * files in a folder.
 */
package fesa.stubs.labserver;

import cern.configdb.fesa.client.FesaDataManagementClient;
import cern.configdb.fesa.client.FesaDataManagementClient.DbEnvironment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The lab's HTTP servers on localhost:
 * <ul>
 * <li>{@code /int/} and {@code /pro/}: the FESA database REST API of the Integration ({@code INT_GSI})
 * and the Production ({@code PRO_GSI}) database, read from the configuration-DB stand-in's store
 * ({@link FesaDataManagementClient#getStoreFolder()}).
 * GET {@code fesa/client/v1/equipment-model/<class>} and {@code fesa/client/v1/deploy-unit/<deploy unit>},
 * each optionally followed by {@code /<major>/<minor>/<tiny>}, answer a JSON array of the stored versions
 * ({@code name, versionMajor, versionMinor, versionTiny, fesaVersion, description}).
 * GET {@code fesa/client/v1/instance-unit/<deploy unit>/<FEC>/device} answers a JSON array of the devices
 * that the stored instantiation units of the deploy unit run on the FEC ({@code deviceName, dbId,
 * serverName, fecName, className, classVersionMajor, classVersionMinor, classVersionTiny, accelerator,
 * acceleratorZone, timingDomain}; the class versions come from the stored deploy unit).
 * Nothing stored gives {@code []}.</li>
 * <li>{@code /dav/}: the WebDAV upload. PUT stores the request body as the file of the path below
 * {@code /dav/} in the upload folder; HEAD answers 200 when that file exists, else 404.</li>
 * </ul>
 */
public final class LabServer {

  /** System property naming the folder of the uploaded files (default {@code ~/.fesa/uploads}), read by main */
  public static final String UPLOAD_FOLDER_PROPERTY = "fesa.upload.folder";

  private static final String API = "fesa/client/v1/";
  private static final String DAV = "/dav/";

  private LabServer() {
  }

  /**
   * Starts the server and prints its port on stdout.
   * @param args the port (0: any free port)
   */
  public static void main(String[] args) throws IOException {
    String uploads = System.getProperty(UPLOAD_FOLDER_PROPERTY,
        System.getProperty("user.home") + File.separator + ".fesa" + File.separator + "uploads");
    HttpServer server = start(Integer.parseInt(args[0]), new File(uploads));
    System.out.println(server.getAddress().getPort());
  }

  /**
   * @param port the port on localhost, 0 for any free port
   * @param uploadFolder the folder the uploaded files go to
   * @return the running server
   */
  public static HttpServer start(int port, File uploadFolder) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/int/", exchange -> answer(exchange, DbEnvironment.INT_GSI));
    server.createContext("/pro/", exchange -> answer(exchange, DbEnvironment.PRO_GSI));
    server.createContext(DAV, exchange -> upload(exchange, uploadFolder));
    server.start();
    return server;
  }

  private static void answer(HttpExchange exchange, DbEnvironment environment) throws IOException {
    String path = exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length());
    String[] query = path.startsWith(API) ? path.substring(API.length()).split("/") : new String[0];
    File store = FesaDataManagementClient.getInstance(environment).getStoreFolder();
    try {
      if ((query.length == 2 || query.length == 5)
          && (query[0].equals("equipment-model") || query[0].equals("deploy-unit"))) {
        File folder = new File(store, query[0] + File.separator + query[1]);
        String version = query.length == 5 ? query[2] + "." + query[3] + "." + query[4] : null;
        send(exchange, 200, json(versions(folder, version)));
      } else if (query.length == 4 && query[0].equals("instance-unit") && query[3].equals("device")) {
        send(exchange, 200, json(devices(store, query[1], query[2])));
      } else {
        send(exchange, 404, "No such query: " + path);
      }
    } catch (Exception e) {
      send(exchange, 500, e.toString());
    }
  }

  /** @return the stored versions of a class or deploy unit, only the given version when not null */
  private static List<Map<String, Object>> versions(File folder, String version) throws Exception {
    List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
    File[] files = version == null ? folder.listFiles() : new File[] {new File(folder, version + ".xml")};
    for (File file : files == null ? new File[0] : files) {
      if (file.isFile()) {
        Document document = parse(file);
        String[] stored = select(document, "/*/information/version").split("\\.");
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        row.put("name", folder.getName());
        row.put("versionMajor", Integer.valueOf(stored[0]));
        row.put("versionMinor", Integer.valueOf(stored[1]));
        row.put("versionTiny", Integer.valueOf(stored[2]));
        row.put("fesaVersion", select(document, "/*/information/fesa-version"));
        row.put("description", select(document, "/*/information/description"));
        rows.add(row);
      }
    }
    return rows;
  }

  /** @return the devices of the stored instantiation units of the deploy unit on the FEC */
  private static List<Map<String, Object>> devices(File store, String deployUnit, String fec) throws Exception {
    List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
    File[] units = new File(store, "instance-unit").listFiles();
    for (File file : units == null ? new File[0] : units) {
      Document unit = parse(file);
      if (!deployUnit.equals(select(unit, "/*/information/deploy-unit-name"))
          || !fec.equals(select(unit, "/*/information/fec-name"))) {
        continue;
      }
      File deployUnitFile = new File(store, "deploy-unit" + File.separator + deployUnit + File.separator
          + select(unit, "/*/information/deploy-unit-version") + ".xml");
      Document deployment = deployUnitFile.isFile() ? parse(deployUnitFile)
          : DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      NodeList devices = (NodeList) XPathFactory.newInstance().newXPath().evaluate(
          "/instantiation-unit/classes/*/device-instance | /instantiation-unit/classes/*/global-instance", unit,
          XPathConstants.NODESET);
      for (int i = 0; i < devices.getLength(); i++) {
        Element device = (Element) devices.item(i);
        String className = device.getParentNode().getNodeName();
        String[] classVersion =
            select(deployment, "/deploy-unit/classes/class[@name='" + className + "']/@version").split("\\.");
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        row.put("deviceName", device.getAttribute("name"));
        row.put("dbId", device.hasAttribute("ID") ? Long.valueOf(device.getAttribute("ID")) : null);
        row.put("serverName", select(unit, "/*/information/server-name"));
        row.put("fecName", fec);
        row.put("className", className);
        row.put("classVersionMajor", classVersion.length == 3 ? Integer.valueOf(classVersion[0]) : null);
        row.put("classVersionMinor", classVersion.length == 3 ? Integer.valueOf(classVersion[1]) : null);
        row.put("classVersionTiny", classVersion.length == 3 ? Integer.valueOf(classVersion[2]) : null);
        row.put("accelerator", select(device, "accelerator/@value"));
        row.put("acceleratorZone", select(device, "acceleratorZone/@value"));
        row.put("timingDomain", select(device, "timingDomain/@value"));
        rows.add(row);
      }
    }
    return rows;
  }

  private static void upload(HttpExchange exchange, File folder) throws IOException {
    File file = new File(folder, exchange.getRequestURI().getPath().substring(DAV.length()));
    if (exchange.getRequestMethod().equals("PUT")) {
      boolean existed = file.exists();
      Files.createDirectories(file.getParentFile().toPath());
      Files.copy(exchange.getRequestBody(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
      exchange.sendResponseHeaders(existed ? 204 : 201, -1);
    } else if (exchange.getRequestMethod().equals("HEAD")) {
      exchange.sendResponseHeaders(file.isFile() ? 200 : 404, -1);
    } else {
      exchange.sendResponseHeaders(405, -1);
    }
    exchange.close();
  }

  private static void send(HttpExchange exchange, int status, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type",
        status == 200 ? "application/json; charset=UTF-8" : "text/plain; charset=UTF-8");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private static Document parse(File file) throws Exception {
    return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
  }

  /** @return the string value of the XPath, "" when nothing matches */
  private static String select(Node context, String xpath) throws Exception {
    return XPathFactory.newInstance().newXPath().evaluate(xpath, context).trim();
  }

  /** @return the rows as a JSON array of objects (values: strings, numbers or null) */
  private static String json(List<Map<String, Object>> rows) {
    StringBuilder out = new StringBuilder("[");
    for (Map<String, Object> row : rows) {
      out.append(out.length() > 1 ? ",{" : "{");
      String separator = "";
      for (Map.Entry<String, Object> entry : row.entrySet()) {
        Object value = entry.getValue();
        out.append(separator).append(string(entry.getKey())).append(':')
            .append(value instanceof String ? string((String) value) : String.valueOf(value));
        separator = ",";
      }
      out.append('}');
    }
    return out.append(']').toString();
  }

  private static String string(String text) {
    StringBuilder out = new StringBuilder("\"");
    for (char c : text.toCharArray()) {
      if (c == '"' || c == '\\') {
        out.append('\\').append(c);
      } else if (c < 0x20) {
        out.append(String.format("\\u%04x", (int) c));
      } else {
        out.append(c);
      }
    }
    return out.append('"').toString();
  }
}
