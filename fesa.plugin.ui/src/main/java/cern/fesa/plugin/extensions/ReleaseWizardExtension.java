package cern.fesa.plugin.extensions;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;

/**
 * The lab's part of the release wizard (bound in fesa-services.properties).
 */
public interface ReleaseWizardExtension {

  /**
   * @param doc the document to release
   * @return the lab's critical warnings about releasing it, the user confirms the release when there are some;
   *         null or empty when there are none
   */
  String[] getLabSpecificCriticalWarnings(FesaDocument doc) throws FesaException;
}
