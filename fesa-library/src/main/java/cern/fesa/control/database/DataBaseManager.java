package cern.fesa.control.database;

import cern.fesa.control.instantiation.InstantiationDefinition;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;

import java.io.File;
import java.util.List;

/**
 * Exports FESA documents to the FESA (configuration) database of the current environment and
 * extracts instantiation units from it.
 */
public interface DataBaseManager {

  /**
   * Exports an instantiation unit (or its subsets) and writes the device IDs the database gave back
   * into the document.
   * @param fesaDocument an instance document
   * @return true when exported
   */
  boolean export(FesaDocument fesaDocument) throws FesaException;

  /**
   * Exports a class design, a deploy unit or a subset (or the subsets of the class) for a CPU.
   * @param fesaDocument the document
   * @param cpu the CPU, e.g. x86_64
   * @return true when exported
   */
  boolean export(FesaDocument fesaDocument, String cpu) throws FesaException;

  /**
   * Selects the database exports and extractions go to.
   * @param releaseDatabase DEV_GSI, INT_GSI, SEMI_PRO_GSI or PRO_GSI
   */
  void setReleaseDatabase(String releaseDatabase);

  /**
   * @param deployUnitName a deploy unit
   * @return its instantiation units stored in the database, as a list the caller may sort
   */
  List<InstantiationDefinition> getInstantiationDefinitions(String deployUnitName);

  /**
   * Writes the stored instantiation unit into the FEC folder as DeviceData_&lt;deploy unit&gt;.instance.
   * @param instantiationDef the instantiation unit
   * @param fecFolder the FEC folder
   * @return the written instance document
   */
  FesaDocument extractInstantiation(InstantiationDefinition instantiationDef, File fecFolder) throws FesaException;
}
