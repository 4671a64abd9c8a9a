package cern.fesa.model.xml;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * XML helpers of the FESA documents.
 */
public final class XmlUtils {

  private XmlUtils() {
  }

  /**
   * @param file an XML file
   * @return its document
   */
  public static Document buildDocument(File file) throws SAXException, IOException, ParserConfigurationException {
    return newBuilder().parse(file);
  }

  /**
   * @param xml XML text
   * @return its document
   */
  public static Document buildDocument(String xml) throws SAXException, IOException, ParserConfigurationException {
    return newBuilder().parse(new InputSource(new StringReader(xml)));
  }

  private static DocumentBuilder newBuilder() throws ParserConfigurationException {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    return factory.newDocumentBuilder();
  }

  /**
   * @param node a document or an element
   * @return its XML text; the XML declaration only for a document
   */
  public static String nodeToString(Node node) throws TransformerException {
    StringWriter out = new StringWriter();
    Transformer transformer = TransformerFactory.newInstance().newTransformer();
    transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
    if (node.getNodeType() != Node.DOCUMENT_NODE) {
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    }
    transformer.transform(new DOMSource(node), new StreamResult(out));
    return out.toString();
  }

  /**
   * @param node a node
   * @return its index among the child nodes of its parent, -1 without a parent
   */
  public static int getNodeIndex(Node node) {
    Node parent = node.getParentNode();
    if (parent != null) {
      NodeList children = parent.getChildNodes();
      for (int i = 0; i < children.getLength(); i++) {
        if (children.item(i) == node) {
          return i;
        }
      }
    }
    return -1;
  }

  /**
   * @param parent an element
   * @param tagName an element name
   * @return the last child element of that name, null if there is none
   */
  public static Element getLastChildElement(Element parent, String tagName) {
    Element last = null;
    for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof Element && tagName.equals(child.getNodeName())) {
        last = (Element) child;
      }
    }
    return last;
  }

  /**
   * Detaches the node from its parent.
   * @param node a node
   */
  public static void removeNode(Node node) {
    if (node.getParentNode() != null) {
      node.getParentNode().removeChild(node);
    }
  }

  /**
   * Gives the anchor of a node in the HTML documentation of the FESA documents: the element name,
   * or element@attribute for an attribute.
   * @param node an element or attribute of a FESA document
   * @return the anchor
   * @throws IllegalStateException when the documentation has no entry for such a node
   */
  public static String xPathMatcher(Node node) {
    if (node instanceof Element) {
      return node.getNodeName();
    } else if (node instanceof Attr) {
      return ((Attr) node).getOwnerElement().getNodeName() + "@" + node.getNodeName();
    }
    throw new IllegalStateException("No matcher for node " + node.getNodeName());
  }
}
