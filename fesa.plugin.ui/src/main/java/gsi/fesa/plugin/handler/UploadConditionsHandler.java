/*
 * Uploads the condition XML of the FESA design that is open in the active editor to the database.
 * execute takes the file from the active editor and resolves its project's FESA entity. Only for a
 * DesignClass does it check the project's document and insert it, falling back to an update when
 * the insert returns false. Errors from these calls are logged and not rethrown, and the handler
 * always returns null.
 */
package gsi.fesa.plugin.handler;

import cern.fesa.control.utils.LabConditionUtils;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.handler.BaseHandler;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.handlers.HandlerUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The implementation of an {@code IHandler} for uploading conditions.
 * 
 */
public class UploadConditionsHandler extends BaseHandler {
	private static final Logger LOGGER = LoggerFactory.getLogger(UploadConditionsHandler.class);

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// The active editor must have a file input: getIFileFromEditor casts without checking, so
		// any other editor input throws a ClassCastException before the try block is reached.
		IFile xmlfile = getIFileFromEditor(event);
		String fileName = xmlfile.getFullPath().toOSString();
		IProject project = xmlfile.getProject();
		FesaEntity entity = PluginUtils.getFesaEntityFromProject(project);
		if (entity instanceof DesignClass) {
			FesaDocument document = PluginUtils.getFesaDocumentFromProject(project);
			try {
				if (LabConditionUtils.checkConditionXML(document)) {
					LOGGER.info("Inserting condition xml file for {} into database.", fileName);
					// A false result from the insert leads to an update of the same document
					// instead.
					if (!LabConditionUtils.insertConditionXMLintoDatabase(document)) {
						LOGGER.info("Updating condition xml file for {} in database.", fileName);
						LabConditionUtils.updateConditionXMLinDatabase(document);
					}
				}
			} catch (Exception e) {
				LOGGER.error(e.getMessage());
			}
		}
		return null;
	}


	/** Gets the file out of the selected editor.
	 *
	 * @param event an event containing all the information about the current state of the application.
	 * @return the selected file.
	 */
	private IFile getIFileFromEditor(ExecutionEvent event) {
		IEditorPart editor = HandlerUtil.getActiveEditor(event);
		IFileEditorInput input = (IFileEditorInput)editor.getEditorInput();
		return input.getFile();
	}

}
