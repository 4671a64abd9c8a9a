package cern.fesa.model.instance;

import java.util.List;

/**
 * The instance of one FESA class in an instantiation unit: an element named after the class under
 * classes, holding the class's events, global device and devices.
 */
public interface FesaClassInstance {

  /**
   * @return the class name
   */
  String getName();

  /**
   * @return the mapped events (events-mapping/event), in document order
   */
  List<EventInstance> getEventInstances();

  /**
   * @return the global device (global-instance), null when the class has none
   */
  DeviceInstance getGlobalDeviceInstance();

  /**
   * @return the devices (device-instance), in document order
   */
  List<DeviceInstance> getDeviceInstances();
}
