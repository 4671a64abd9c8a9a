package cern.fesa.model.entity;

import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A FESA document's content: it wraps the live DOM, so changes made through the entity are changes
 * of the document it was given.
 */
public abstract class FesaEntity {

  protected final Document document;

  protected FesaEntity(Document document) {
    this.document = document;
  }

  /**
   * @return the DOM this entity wraps
   */
  public Document getXmlDocument() {
    return document;
  }

  /**
   * @return the name of the class, deploy unit or instantiation unit
   */
  public abstract String getName() throws FesaException;

  /**
   * @return the document's own version
   */
  public abstract Version getVersion() throws FesaException;

  /**
   * @return the FESA framework version the document is written for
   */
  public Version getFesaVersion() throws FesaException {
    return new Version(getInformation("fesa-version"));
  }

  /**
   * @param xpath an XPath 1.0 expression, evaluated on the document node
   * @return the matching nodes, empty when nothing matches
   */
  public List<Node> getNodes(String xpath) throws FesaException {
    return evaluate(document, xpath);
  }

  /**
   * @param context the context node
   * @param xpath an XPath 1.0 expression
   * @return the matching elements
   */
  protected List<Element> getElements(Node context, String xpath) throws FesaException {
    List<Element> elements = new ArrayList<Element>();
    for (Node node : evaluate(context, xpath)) {
      if (node instanceof Element) {
        elements.add((Element) node);
      }
    }
    return elements;
  }

  /**
   * @param xpath the class elements (attributes name and version) of the document
   * @return their names and versions
   */
  protected List<DesignClassHeader> getClassHeaders(String xpath) throws FesaException {
    List<DesignClassHeader> classes = new ArrayList<DesignClassHeader>();
    for (Element header : getElements(document, xpath)) {
      classes.add(new DesignClassHeader(header.getAttribute("name"), new Version(header.getAttribute("version"))));
    }
    return classes;
  }

  /**
   * @param child the name of an element of the document's information block
   * @return its text, empty when it is missing
   */
  protected String getInformation(String child) throws FesaException {
    List<Element> elements = getElements(document, "/*/information/" + child);
    return elements.isEmpty() ? "" : elements.get(0).getTextContent().trim();
  }

  private static List<Node> evaluate(Node context, String xpath) throws FesaException {
    try {
      NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, context, XPathConstants.NODESET);
      List<Node> result = new ArrayList<Node>();
      for (int i = 0; i < nodes.getLength(); i++) {
        result.add(nodes.item(i));
      }
      return result;
    } catch (XPathExpressionException e) {
      throw new FesaException("Invalid XPath expression " + xpath, e);
    }
  }
}
