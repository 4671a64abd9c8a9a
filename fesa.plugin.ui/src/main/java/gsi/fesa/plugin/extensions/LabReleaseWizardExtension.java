/*
 * Supplies the release wizard's lab specific critical warnings by delegating to the registered
 * database manager service.
 */
package gsi.fesa.plugin.extensions;

import cern.fesa.control.database.DataBaseManager;
import cern.fesa.control.database.LabDataBaseManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.extensions.DefaultReleaseWizardExtension;
import cern.fesa.utils.service.ServiceLocator;

/**
 * Adds lab specific critical warnings, taken from the database manager, to the release wizard.
 *
 */
public class LabReleaseWizardExtension extends DefaultReleaseWizardExtension {


	@Override
	public String[] getLabSpecificCriticalWarnings(FesaDocument doc)
			throws FesaException {
		
		// The service registered under DataBaseManager must be a LabDataBaseManager; any other
		// implementation fails this cast with a ClassCastException.
		final LabDataBaseManager labDataBaseManager = (LabDataBaseManager) ServiceLocator
        .getService(DataBaseManager.class);
		
		
		
		
		return labDataBaseManager.getLabSpecificCriticalWarnings(doc);
	}





}
