package cern.fesa.control.release;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;

import java.io.File;
import java.util.List;

/**
 * Releases FESA classes and deploy units and keeps the current release environment.
 */
public interface ReleaseManager {

  /**
   * @return the environments a release can go to
   */
  List<ReleaseEnvironment> getReleaseEnvironments();

  /**
   * @return the environment releases and exports currently go to
   */
  ReleaseEnvironment getCurrentReleaseEnvironment();

  /**
   * @param environment the environment releases and exports go to from now on
   */
  void setCurrentReleaseEnvironment(ReleaseEnvironment environment);

  /**
   * Releases a class or deploy unit for one CPU to each of the FECs.
   */
  void release(FesaDocument document, String cpu, String buildArguments, List<String> fecs, boolean rtUsage,
      boolean customTimingScriptUsage, String customTimingScriptPath, boolean useComfortFunctions)
      throws FesaException;

  /**
   * Releases a class (fec empty) or a deploy unit to a FEC, for one CPU: generates the sources, builds them with the
   * project's Makefile and installs the result.
   */
  void release(FesaDocument document, String cpu, String buildArguments, String fec, boolean rtUsage,
      boolean customTimingScriptUsage, String customTimingScriptPath, boolean useComfortFunctions)
      throws FesaException;

  /**
   * @param documents class designs and deploy units
   * @return them in release order: the classes before the deploy units
   */
  List<FesaDocument> sortForRelease(List<FesaDocument> documents);

  /**
   * Publishes the FESA Explorer of an instance on the FESA web server.
   */
  void releaseNavigator(FesaDocument instance) throws FesaException;

  /**
   * Copies the FESA Explorer zip file of a deploy unit's FEC into a folder of the FESA web server.
   */
  void copyDeployUnitFEXzipFile(FesaDocument deployUnit, File fecDirectory, String targetDirectory)
      throws FesaException;

  /**
   * Exports the document and what it depends on (the classes of a deploy unit, the deploy unit of an instance) to
   * the database, with the FEC's instance for a deploy unit. Called again for another FEC of the same document, in
   * the same environment, it exports only what belongs to that FEC and what changed since.
   * @return true when everything was exported
   */
  boolean exportAllToDatabase(FesaDocument document, String fec) throws FesaException;
}
