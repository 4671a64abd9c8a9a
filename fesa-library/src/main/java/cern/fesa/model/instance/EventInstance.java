package cern.fesa.model.instance;

/**
 * An event mapped for a class instance.
 */
public interface EventInstance {

  /**
   * @return the event name
   */
  String getName();
}
