package cern.fesa.model.instance.mutable;

import cern.fesa.model.instance.DeviceInstance;
import cern.fesa.model.instance.EventInstance;
import cern.fesa.model.instance.FesaClassInstance;
import cern.fesa.model.instance.InstantiationUnit;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The instantiation unit the instance editor edits: views over the live DOM of an instance document, so
 * every change made through them is a change of that document.
 */
public class MutableInstantiationUnit implements InstantiationUnit {

  private final Document document;

  /**
   * @param document an instance document (root element instantiation-unit)
   */
  public MutableInstantiationUnit(Document document) {
    this.document = document;
  }

  @Override
  public MutableInformation getInformation() {
    return new MutableInformation(ChildElements.first(document.getDocumentElement(), "information"));
  }

  /**
   * @return the thread priorities and affinities (prio-management), empty when the document has none
   */
  public MutablePrioManagement getPrioManagement() {
    return new MutablePrioManagement(ChildElements.first(document.getDocumentElement(), "prio-management"));
  }

  @Override
  public List<FesaClassInstance> getFesaClassInstances() {
    List<FesaClassInstance> classes = new ArrayList<>();
    Element classesElement = ChildElements.first(document.getDocumentElement(), "classes");
    for (Element element : ChildElements.of(classesElement, null)) {
      classes.add(new ClassInstance(element));
    }
    return classes;
  }

  @Override
  public Document getXmlDocument() {
    return document;
  }

  /** A class element under classes. */
  private static final class ClassInstance implements FesaClassInstance {

    private final Element element;

    ClassInstance(Element element) {
      this.element = element;
    }

    @Override
    public String getName() {
      return element.getNodeName();
    }

    @Override
    public List<EventInstance> getEventInstances() {
      List<EventInstance> events = new ArrayList<>();
      for (Element event : ChildElements.of(ChildElements.first(element, "events-mapping"), "event")) {
        events.add(new NamedElement(event));
      }
      return events;
    }

    @Override
    public DeviceInstance getGlobalDeviceInstance() {
      Element global = ChildElements.first(element, "global-instance");
      return global == null ? null : new NamedElement(global);
    }

    @Override
    public List<DeviceInstance> getDeviceInstances() {
      List<DeviceInstance> devices = new ArrayList<>();
      for (Element device : ChildElements.of(element, "device-instance")) {
        devices.add(new NamedElement(device));
      }
      return devices;
    }
  }

  /** A device, global device or event element, named by its name attribute. */
  private static final class NamedElement implements DeviceInstance, EventInstance {

    private final Element element;

    NamedElement(Element element) {
      this.element = element;
    }

    @Override
    public String getName() {
      return element.getAttribute("name");
    }
  }
}
