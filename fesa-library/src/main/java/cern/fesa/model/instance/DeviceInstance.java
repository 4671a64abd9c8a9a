package cern.fesa.model.instance;

/**
 * A device or global device of a class instance.
 */
public interface DeviceInstance {

  /**
   * @return the device name
   */
  String getName();
}
