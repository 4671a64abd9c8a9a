package cern.fesa.model.instance.serialize;

import cern.fesa.model.instance.InstantiationUnit;
import cern.fesa.model.xml.XmlUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import javax.xml.XMLConstants;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes an instantiation unit as the text of its instance document, bound to the instance schema.
 */
public class XmlSerializer {

  private static final String XSI = XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI;

  private final String schemaLocation;

  /**
   * @param schemaLocation the location of the instance schema, written as xsi:noNamespaceSchemaLocation
   */
  public XmlSerializer(String schemaLocation) {
    this.schemaLocation = schemaLocation;
  }

  /**
   * Writes the complete document in UTF-8: the XML declaration, then each top-level node on a line of its
   * own, the root element with the schema location. The unit itself is not changed.
   * @param out the stream to write to
   * @param unit the instantiation unit
   * @throws UncheckedIOException when the stream fails
   */
  public void serialize(OutputStream out, InstantiationUnit unit) {
    Document copy = (Document) unit.getXmlDocument().cloneNode(true);
    Element root = copy.getDocumentElement();
    root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:xsi", XSI);
    root.setAttributeNS(XSI, "xsi:noNamespaceSchemaLocation", schemaLocation);
    StringBuilder text = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    try {
      for (Node node = copy.getFirstChild(); node != null; node = node.getNextSibling()) {
        text.append(XmlUtils.nodeToString(node)).append('\n');
      }
      out.write(text.toString().getBytes(StandardCharsets.UTF_8));
    } catch (TransformerException e) {
      throw new IllegalStateException("Could not serialize the instantiation unit", e);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
