package cern.fesa.model.entity;

import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An instantiation unit (root element instantiation-unit): the devices of one FESA server on a FEC.
 */
public class InstantiationClass extends FesaEntity {

  private static final String CLASSES = "/instantiation-unit/classes/*/";

  public InstantiationClass(Document document) {
    super(document);
  }

  /**
   * @return the server name
   */
  @Override
  public String getName() throws FesaException {
    return getServerName();
  }

  /**
   * @return the version of the deploy unit
   */
  @Override
  public Version getVersion() throws FesaException {
    return getDeployUnitVersion();
  }

  public String getDeployUnitName() throws FesaException {
    return getInformation("deploy-unit-name");
  }

  public Version getDeployUnitVersion() throws FesaException {
    return new Version(getInformation("deploy-unit-version"));
  }

  public String getFecName() throws FesaException {
    return getInformation("fec-name");
  }

  public String getServerName() throws FesaException {
    return getInformation("server-name");
  }

  /**
   * @return the devices and global devices of all classes
   */
  public List<Element> getAllDeviceElements() throws FesaException {
    return getElements(document, CLASSES + "device-instance | " + CLASSES + "global-instance");
  }

  /**
   * @param deviceName a device name
   * @return the device or global device of that name, null if there is none
   */
  public Element getAnyDeviceElement(String deviceName) throws FesaException {
    for (Element device : getAllDeviceElements()) {
      if (deviceName.equals(device.getAttribute("name"))) {
        return device;
      }
    }
    return null;
  }

  /**
   * @return the global devices of all classes
   */
  public List<Element> getGlobalInstanceElements() throws FesaException {
    return getElements(document, CLASSES + "global-instance");
  }

  /**
   * @param className a class name, empty for all classes
   * @return the devices of that class
   */
  public List<Element> getDeviceInstanceElements(String className) throws FesaException {
    String classes = className.isEmpty() ? "*" : className;
    return getElements(document, "/instantiation-unit/classes/" + classes + "/device-instance");
  }

  /**
   * @param xpath an XPath expression
   * @return the matching elements
   */
  public List<Element> getElements(String xpath) throws FesaException {
    return getElements(document, xpath);
  }
}
