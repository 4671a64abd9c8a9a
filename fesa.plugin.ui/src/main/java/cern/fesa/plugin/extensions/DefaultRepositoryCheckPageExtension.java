package cern.fesa.plugin.extensions;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;

/**
 * The lab's checks shown on the repository check page before a release (the lab binds its own in
 * fesa-services.properties); by default there are none.
 */
public class DefaultRepositoryCheckPageExtension {

  /**
   * @param doc the document to release
   * @return the lab's warnings about it, empty when there are none
   */
  public String[] getLabWarnings(FesaDocument doc) throws FesaException {
    return new String[0];
  }
}
