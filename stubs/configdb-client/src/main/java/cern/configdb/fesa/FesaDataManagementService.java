// Stand-in for the lab's configuration-DB client (cern.configdb.fesa), which cannot be had here.
package cern.configdb.fesa;

import cern.configdb.fesa.domain.InstantiationUnitDefinition;

import java.util.List;

/**
 * The configuration database of one environment: FESA class designs, deploy units, instantiation
 * units and the conditions of the classes. Failures are unchecked exceptions.
 */
public interface FesaDataManagementService {

  /**
   * Stores a class design (or class subset) under its class name and version, replacing the same
   * version.
   * @param xml the design document
   * @param userName the user who inserts it
   * @param cpu the CPU the class is inserted for
   */
  void insertClassDesign(String xml, String userName, String cpu);

  /**
   * Stores a deploy unit (or deploy-unit subset) under its name and version, replacing the same
   * version.
   */
  void insertDeployment(String xml, String userName, String cpu);

  /**
   * Stores an instantiation unit under its server name, replacing the one stored before. Devices
   * and global devices without an ID attribute get one: the ID the replaced unit had for a device
   * of that name, else a new number unique in this database.
   * @param xml the instantiation-unit document
   * @param userName the user who inserts it
   * @param mode the insert mode (NORMAL) or the CPU
   */
  void insertInstantiationUnit(String xml, String userName, String mode);

  /**
   * @return the stored class design of that name and version, null if there is none
   */
  String extractClassDesign(String className, String version);

  /**
   * @return the stored instantiation unit of the server if it belongs to the deploy unit, with the
   *         IDs of its devices; null if there is none
   */
  String extractInstantiationUnit(String deploymentUnitName, String serverName);

  /**
   * @return the stored instantiation unit the definition names (deploy unit, server and deploy-unit
   *         version), null if there is none
   */
  String extractInstantiationUnit(InstantiationUnitDefinition definition);

  /**
   * @return the stored instantiation units of the deploy unit
   */
  List<InstantiationUnitDefinition> getInstantiationUnitDefinitions(String deploymentUnitName);

  /**
   * Deletes the instantiation unit of the server with its devices.
   */
  void removeInstantiationUnit(String serverName);

  /**
   * Stores the conditions of a class unless some are stored already.
   * @param className the class
   * @param xml the condition document
   * @return false when conditions of the class are stored already (nothing is changed)
   */
  boolean insertConditions(String className, String xml);

  /**
   * Stores the conditions of a class in place of those stored before.
   */
  void updateConditions(String className, String xml);
}
