package cern.fesa.model.entity;

import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The design of a FESA class (root element equipment-model).
 */
public class DesignClass extends FesaEntity {

  /** The direction of an item: written by the client (IN), read (OUT) or both */
  public enum Direction {
    IN, OUT, INOUT
  }

  /** The scalar types of fields and items */
  public enum ScalarType {
    BOOL("bool"), CHAR("char"), INT8("int8_t"), INT16("int16_t"), INT32("int32_t"), INT64("int64_t"),
    UINT8("uint8_t"), UINT16("uint16_t"), UINT32("uint32_t"), UINT64("uint64_t"), FLOAT("float"),
    DOUBLE("double");

    private final String xml;

    ScalarType(String xml) {
      this.xml = xml;
    }

    @Override
    public String toString() {
      return xml;
    }
  }

  /** The categories of fields: the element that holds them under device-data or global-data */
  public enum FieldCategory {
    CONFIGURATION("configuration"), SETTING("setting"), ACQUISITION("acquisition");

    private final String xml;

    FieldCategory(String xml) {
      this.xml = xml;
    }

    /**
     * @param xml the name of a field category element
     * @return its category
     * @throws FesaException for another name
     */
    public static FieldCategory getValue(String xml) throws FesaException {
      for (FieldCategory category : values()) {
        if (category.xml.equals(xml)) {
          return category;
        }
      }
      throw new FesaException("No field category " + xml);
    }

    @Override
    public String toString() {
      return xml;
    }
  }

  /** The kinds of properties, named by their element */
  public enum PropertyCategory {
    SETTING("setting-property"), GSI_SETTING("GSI-Setting-Property"), COMMAND("command-property"),
    ACQUISITION("acquisition-property"), GSI_ACQUISITION("GSI-Acquisition-Property"),
    GSI_STATUS("GSI-Status-Property");

    private final String xml;

    PropertyCategory(String xml) {
      this.xml = xml;
    }

    @Override
    public String toString() {
      return xml;
    }
  }

  /** How a server action is implemented */
  public enum ImplementationType {
    DEFAULT("default"), CUSTOM("custom");

    private final String xml;

    ImplementationType(String xml) {
      this.xml = xml;
    }

    @Override
    public String toString() {
      return xml;
    }
  }

  /** The types of constants */
  public enum ConstantType {
    INT32("int32_t"), INT64("int64_t"), DOUBLE("double"), STRING("string");

    private final String xml;

    ConstantType(String xml) {
      this.xml = xml;
    }

    @Override
    public String toString() {
      return xml;
    }
  }

  private static final String PROPERTIES = "/equipment-model/interface/*/*/*";

  public DesignClass(Document document) {
    super(document);
  }

  @Override
  public String getName() throws FesaException {
    return getInformation("class-name");
  }

  @Override
  public Version getVersion() throws FesaException {
    return new Version(getInformation("version"));
  }

  /**
   * @return the names of the subsets the class defines, empty when it defines none
   */
  public SortedSet<String> getSubsetNames() throws FesaException {
    SortedSet<String> names = new TreeSet<String>();
    for (Element subset : getElements(document, "/equipment-model/interface/subset-interfaces/subset")) {
      names.add(subset.getAttribute("name"));
    }
    return names;
  }

  /**
   * @return the classes this class is composed of
   */
  public List<DesignClassHeader> getCompositions() throws FesaException {
    return getClassHeaders("/equipment-model/composition/class");
  }

  /**
   * @param name a property name
   * @return the property of that name, null if there is none
   */
  public Element getPropertyByName(String name) throws FesaException {
    for (Element property : getElements(document, PROPERTIES)) {
      if (name.equals(property.getAttribute("name"))) {
        return property;
      }
    }
    return null;
  }

  /**
   * @param context an element
   * @param xpath a path relative to it
   * @return the first matching element, null if there is none
   */
  public Element getSingleElement(Element context, String xpath) throws FesaException {
    List<Element> elements = getElements(context, xpath);
    return elements.isEmpty() ? null : elements.get(0);
  }

  /**
   * @return the names of the properties
   */
  public Set<String> getPropertyNames() throws FesaException {
    return names(PROPERTIES);
  }

  /**
   * @return the names of the actions
   */
  public Set<String> getActionNames() throws FesaException {
    return names("/equipment-model/actions/*");
  }

  private Set<String> names(String xpath) throws FesaException {
    Set<String> names = new TreeSet<String>();
    for (Element element : getElements(document, xpath)) {
      names.add(element.getAttribute("name"));
    }
    return names;
  }

  /**
   * @return the properties of the device interface
   */
  public List<Element> getDeviceInterfacePropertyElements() throws FesaException {
    return getElements(document, "/equipment-model/interface/device-interface/*/*");
  }

  /**
   * @return the setting-property elements of the device and global interfaces
   */
  public List<Element> getSettingPropertyElements() throws FesaException {
    return getElements(document, "/equipment-model/interface/*/setting/setting-property");
  }

  /**
   * @return the GSI-Setting-Property elements of the device and global interfaces
   */
  public List<Element> getGSISettingPropertyElements() throws FesaException {
    return getElements(document, "/equipment-model/interface/*/setting/GSI-Setting-Property");
  }

  /**
   * @return the acquisition-property elements of the device and global interfaces
   */
  public List<Element> getAcquisitionPropertyElements() throws FesaException {
    return getElements(document, "/equipment-model/interface/*/acquisition/acquisition-property");
  }

  /**
   * @return the GSI-Acquisition-Property elements of the device and global interfaces
   */
  public List<Element> getGSIAcquisitionPropertyElements() throws FesaException {
    return getElements(document, "/equipment-model/interface/*/acquisition/GSI-Acquisition-Property");
  }

  /**
   * Points the scheduling units that run the real-time action oldName at newName.
   */
  public void renameRtActionRefs(String oldName, String newName) throws FesaException {
    rename("/equipment-model/scheduling-units/scheduling-unit/rt-action-ref", "rt-action-name-ref", oldName, newName);
  }

  /**
   * Points the properties that use the server action oldName at newName.
   */
  public void renameServerActionRefs(String oldName, String newName) throws FesaException {
    rename("/equipment-model/interface/*/*/*/*/server-action-ref", "server-action-name-ref", oldName, newName);
  }

  private void rename(String xpath, String attribute, String oldName, String newName) throws FesaException {
    for (Element reference : getElements(document, xpath)) {
      if (oldName.equals(reference.getAttribute(attribute))) {
        reference.setAttribute(attribute, newName);
      }
    }
  }
}
