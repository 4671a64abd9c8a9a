package cern.fesa.model.instance.mutable;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Child element lookups of the instance views.
 */
final class ChildElements {

  private ChildElements() {
  }

  /**
   * @param parent an element, or null
   * @param name an element name, null for any
   * @return the child elements of that name in document order, empty for a null parent
   */
  static List<Element> of(Node parent, String name) {
    List<Element> elements = new ArrayList<>();
    if (parent != null) {
      for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
        if (child instanceof Element && (name == null || name.equals(child.getNodeName()))) {
          elements.add((Element) child);
        }
      }
    }
    return elements;
  }

  /**
   * @param parent an element, or null
   * @param name an element name
   * @return the first child element of that name, null if there is none
   */
  static Element first(Node parent, String name) {
    List<Element> elements = of(parent, name);
    return elements.isEmpty() ? null : elements.get(0);
  }
}
