package cern.fesa.model.instance;

/**
 * The information block of an instantiation unit.
 */
public interface Information {

  /**
   * @return the name of the deploy unit the instance belongs to
   */
  String getDeployUnitName();

  /**
   * @return the name of the FEC the server runs on
   */
  String getFecName();
}
