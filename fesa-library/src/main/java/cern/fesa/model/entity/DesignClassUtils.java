package cern.fesa.model.entity;

import cern.fesa.model.entity.DesignClass.FieldCategory;
import cern.fesa.model.entity.DesignClass.PropertyCategory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Rules between the fields and the properties of a class design.
 */
public final class DesignClassUtils {

  private DesignClassUtils() {
  }

  /**
   * @param category a field category
   * @return the kind of property that shows such fields: settings are set, configuration and
   *         acquisition fields are only read
   */
  public static PropertyCategory getFieldPropertyCategory(FieldCategory category) {
    return category == FieldCategory.SETTING ? PropertyCategory.SETTING : PropertyCategory.ACQUISITION;
  }

  /**
   * @param category a field category
   * @return the kind of GSI property that shows such fields
   */
  public static PropertyCategory getFieldGSIPropertyCategory(FieldCategory category) {
    return category == FieldCategory.SETTING ? PropertyCategory.GSI_SETTING : PropertyCategory.GSI_ACQUISITION;
  }

  /**
   * @param valueItemName a value-item name
   * @param property a property element
   * @return true if the property has a value-item of that name
   */
  public static boolean containsValueItem(String valueItemName, Element property) {
    for (Node child = property.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof Element && "value-item".equals(child.getNodeName())
          && valueItemName.equals(((Element) child).getAttribute("name"))) {
        return true;
      }
    }
    return false;
  }
}
