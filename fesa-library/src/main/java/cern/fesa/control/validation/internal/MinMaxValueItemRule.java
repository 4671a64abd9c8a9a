package cern.fesa.control.validation.internal;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Min, max and units value-items can be added only to value-items of a scalar numeric type.
 */
public final class MinMaxValueItemRule {

  private static final Set<String> NUMERIC_TYPES = new HashSet<String>(Arrays.asList("int8_t", "int16_t",
      "int32_t", "int64_t", "uint8_t", "uint16_t", "uint32_t", "uint64_t", "float", "double"));

  private MinMaxValueItemRule() {
  }

  /**
   * @param valueItem a value-item of a design
   * @return true if its type is a scalar (the child element named ...scalar) of an integer or
   *         floating-point type
   */
  public static boolean isScalarNumeric(Element valueItem) {
    for (Node child = valueItem.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof Element && child.getNodeName().endsWith("scalar")) {
        return NUMERIC_TYPES.contains(((Element) child).getAttribute("type"));
      }
    }
    return false;
  }
}
