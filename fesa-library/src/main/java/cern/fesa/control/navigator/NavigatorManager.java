package cern.fesa.control.navigator;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.utils.file.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * The FESA Explorer of an instance: a page &lt;FEC folder&gt;/fex/index.html listing the instance's
 * devices with the properties of their classes, packed into &lt;FEC folder&gt;/&lt;DU&gt;.fex.zip for the
 * web server, and opened in a browser.
 */
public class NavigatorManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(NavigatorManager.class);

  private static final String PAGE = "fex" + File.separator + "index.html";

  private Browser browser;

  /**
   * @param browser the browser the explorer is opened in
   */
  public void setBrowser(Browser browser) {
    this.browser = browser;
  }

  /**
   * Writes the explorer page of the instance and packs its folder into &lt;FEC folder&gt;/&lt;DU&gt;.fex.zip
   * (entries relative to the fex folder). The properties come from the class designs of the
   * sibling class projects, &lt;project&gt;/../&lt;Class&gt;/src/&lt;Class&gt;.design; a class without one is
   * shown without properties.
   * @param instance an instance document
   */
  public void prepare(FesaDocument instance) throws FesaException, IOException {
    InstantiationClass entity = instance.read();
    StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html>\n<head><meta charset=\"UTF-8\"><title>")
        .append(escape(title(entity))).append("</title></head>\n<body>\n<h1>").append(escape(title(entity)))
        .append("</h1>\n");
    File workspace = new File(instance.getProjectPath()).getParentFile();
    for (Element fesaClass : entity.getElements("/instantiation-unit/classes/*")) {
      String className = fesaClass.getNodeName();
      html.append("<h2>").append(escape(className)).append("</h2>\n");
      FesaDocument design = new FesaDocument(workspace, className + File.separator + "src" + File.separator
          + className + ".design");
      DesignClass designClass = null;
      if (design.isFile()) {
        designClass = design.read();
      } else {
        LOGGER.warn("No design of class {} in {}: its properties are not shown", className, workspace);
      }
      String devices = "/instantiation-unit/classes/" + className + "/";
      appendDevices(html, entity.getElements(devices + "global-instance"), designClass, "global-interface");
      appendDevices(html, entity.getElements(devices + "device-instance"), designClass, "device-interface");
    }
    html.append("</body>\n</html>\n");
    File page = new File(instance.getParentFile(), PAGE);
    page.getParentFile().mkdirs();
    FileUtils.writeFile(page, html.toString());
    zip(page.getParentFile(), new File(instance.getParentFile(), entity.getDeployUnitName() + ".fex.zip"));
    LOGGER.info("FESA Explorer of {} written to {}", entity.getServerName(), page);
  }

  /**
   * Opens the explorer page of the instance (written by {@link #prepare}) in the browser.
   * @param instance an instance document
   */
  public void launch(FesaDocument instance) throws FesaException {
    if (browser == null) {
      throw new FesaException("No browser to open the FESA Explorer in");
    }
    browser.open(new File(instance.getAbsoluteFile().getParentFile(), PAGE).toURI().toString(),
        title(instance.read()));
  }

  private static String title(InstantiationClass instance) throws FesaException {
    return "FESA Explorer " + instance.getServerName();
  }

  /** A table of the devices, each with the properties of the class interface */
  private static void appendDevices(StringBuilder html, List<Element> devices, DesignClass designClass,
      String classInterface) throws FesaException {
    String properties = "";
    if (designClass != null) {
      properties = designClass.getNodes("/equipment-model/interface/" + classInterface + "/*/*").stream()
          .map(property -> escape(((Element) property).getAttribute("name")) + " <small>(" + property.getNodeName()
              + ")</small>")
          .collect(Collectors.joining("<br>"));
    }
    for (Element device : devices) {
      html.append("<table border=\"1\"><tr><th>").append(escape(device.getAttribute("name"))).append("</th><td>")
          .append(device.getNodeName()).append("</td></tr><tr><td colspan=\"2\">").append(properties)
          .append("</td></tr></table>\n");
    }
  }

  private static String escape(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  private static void zip(File folder, File zip) throws IOException {
    try (OutputStream out = Files.newOutputStream(zip.toPath()); ZipOutputStream zipOut = new ZipOutputStream(out);
        Stream<Path> files = Files.walk(folder.toPath())) {
      for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
        String entry = folder.toPath().relativize(file).toString().replace(File.separatorChar, '/');
        zipOut.putNextEntry(new ZipEntry(entry));
        Files.copy(file, zipOut);
        zipOut.closeEntry();
      }
    }
  }
}
