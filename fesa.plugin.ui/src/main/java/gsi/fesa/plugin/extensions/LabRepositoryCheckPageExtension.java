/*
 * Supplies the lab specific warnings shown before a repository submit by asking the database
 * manager service.
 */
package gsi.fesa.plugin.extensions;

import cern.fesa.control.database.DataBaseManager;
import cern.fesa.control.database.LabDataBaseManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.extensions.DefaultRepositoryCheckPageExtension;
import cern.fesa.utils.service.ServiceLocator;

/**
 * Adds custom (lab specific) checks to the status page before repository submit.
 */
public class LabRepositoryCheckPageExtension extends DefaultRepositoryCheckPageExtension {

	@Override
	public String[] getLabWarnings(FesaDocument doc) throws FesaException {
		
		// The cast requires the service registered for DataBaseManager to be a LabDataBaseManager,
		// otherwise a ClassCastException is thrown.
		final LabDataBaseManager labDataBaseManager = (LabDataBaseManager) ServiceLocator
        .getService(DataBaseManager.class);
		
		
		
		return labDataBaseManager.getLabSpecificWarnings(doc);
	}



 


}
