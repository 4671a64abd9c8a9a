package cern.fesa.control.creation;

import cern.fesa.model.exception.FesaException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The layout of FESA projects and the writing of the documents the library creates.
 */
public final class FesaProjectUtils {

  /** The schema location of the documents, followed by design/design.xsd, deployment/deployment.xsd... */
  public static final String SCHEMA_BASE = "https://fesa.example/xml/";

  private FesaProjectUtils() {
  }

  /**
   * @param projectName the name of a class project, which is the name of its class
   * @return the path of the class design relative to the project folder: src/&lt;name&gt;.design
   */
  public static File getClassDocument(String projectName) {
    return new File("src" + File.separator + projectName + ".design");
  }

  /**
   * @param rootName the root element of a new document
   * @param schema the schema path below {@link #SCHEMA_BASE}, e.g. deployment/deployment.xsd
   * @return a new document with that root element, pointing at its schema
   */
  public static Document newDocument(String rootName, String schema) throws FesaException {
    try {
      Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      Element root = document.createElement(rootName);
      root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsi",
          "http://www.w3.org/2001/XMLSchema-instance");
      root.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "xsi:noNamespaceSchemaLocation",
          SCHEMA_BASE + schema);
      document.appendChild(root);
      return document;
    } catch (Exception e) {
      throw new FesaException("Could not create a " + rootName + " document", e);
    }
  }

  /**
   * @param parent an element
   * @param name the name of the new child
   * @param text its text, null for none
   * @return the new child, appended to the parent
   */
  public static Element addElement(Element parent, String name, String text) {
    Element child = parent.getOwnerDocument().createElement(name);
    if (text != null) {
      child.setTextContent(text);
    }
    parent.appendChild(child);
    return child;
  }

  /**
   * Writes a document built by the library (without whitespace of its own), indented, in UTF-8.
   * @param document the document
   * @param file the file to write, replaced
   */
  public static void writeNewDocument(Document document, File file) throws FesaException {
    try (OutputStream out = new FileOutputStream(file)) {
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
      // the declaration is written here, so that the root element starts on a line of its own
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n".getBytes(StandardCharsets.UTF_8));
      transformer.transform(new DOMSource(document), new StreamResult(out));
    } catch (Exception e) {
      throw new FesaException("Could not write " + file.getAbsolutePath() + ": " + e.getMessage(), e);
    }
  }
}
