package cern.fesa.plugin.extensions;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;

/**
 * The release wizard without lab rules: no critical warnings.
 */
public class DefaultReleaseWizardExtension implements ReleaseWizardExtension {

  @Override
  public String[] getLabSpecificCriticalWarnings(FesaDocument doc) throws FesaException {
    return new String[0];
  }
}
