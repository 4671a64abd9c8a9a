/*
 * Opens design classes in the class-file editor, starting from a deploy unit. From the selection,
 * it opens every class of the first selected deploy unit; from a command parameter, it opens one
 * class by name.
 */
package cern.fesa.plugin.handler;

import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.FileType;
import cern.fesa.plugin.finder.ClassFinder;
import cern.fesa.plugin.finder.DeployUnitFinder;
import cern.fesa.utils.service.ServiceLocator;

import java.util.Set;

import org.eclipse.core.commands.IHandler;
import org.eclipse.core.resources.IFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenClassFromDeployUnitHandler extends OpenBaseHandler implements IHandler {

	/**
	 * Logger for this class.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(OpenClassFromDeployUnitHandler.class);

	private ClassFinder designClassFinder = ServiceLocator.getService(ClassFinder.class);

	@Override
	protected FileType getFileType() {
		return FileType.CLASS_FILE;
	}

	@Override
	protected String getEventKey() {
		return "cern.fesa.plugin.commands.open.classFromDeployUnit.launch";
	}

	@Override
	protected Set<IFile> getRelatedFiles(IFile mainFile) {
		try {
			// The deploy unit is read only for its name, and classes are then found by that name.
			// A read failure is logged and returns null, so nothing opens.
			String duName = DeployUnitFinder.readDeployUnitFile(mainFile).getName();
			return designClassFinder.findDesignClassesByDeployUnitName(duName, true);
		} catch (FesaException e) {
			LOGGER.error("Error getting classes of deploy-unit", e);
		}
		return null;
	}

	@Override
	protected IFile getRelatedFile(OpenParam openParam) {
		// Only targetName is used; the source and parent names are ignored.
		return designClassFinder.findDesignClassByName(openParam.targetName, true);
	}
}
