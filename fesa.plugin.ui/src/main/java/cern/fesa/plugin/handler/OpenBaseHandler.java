/*
 * Shared execute logic for commands that open files related to a FESA file in an editor.
 * Subclasses supply the editor file type, the command parameter key and two lookups. If the
 * parameter is present, it is parsed into an OpenParam and a single related file is opened;
 * otherwise every related file of the first selected FESA file is opened.
 */
package cern.fesa.plugin.handler;

import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.FileType;
import cern.fesa.plugin.core.PluginUtils;

import java.io.File;
import java.util.List;
import java.util.Set;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.resources.IFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class OpenBaseHandler extends BaseHandler implements IHandler {

	/**
	 * Holds the target, source and parent names, joined with the platform file separator.
	 */
	public static class OpenParam {
		public String targetName;
		public String sourceName;
		public String parentName;

		public OpenParam(String targetName, String sourceName, String parentName) {
			this.targetName = targetName;
			this.sourceName = sourceName;
			this.parentName = parentName;
		}

		public String toString() {
			return targetName + File.separator + sourceName + File.separator + parentName;
		}

		/**
		 * Does not preserve equality.
		 */
		public static OpenParam fromString(String value) throws FesaException {
			// Splits on the first two separators, so the parent name keeps any later ones. With
			// '/', "T/S/P/Q" gives targetName T, sourceName S and parentName "P/Q", and fewer than
			// two separators throws FesaException.
			int targetSep = value.indexOf(File.separatorChar);
			if (targetSep == -1) {
				throw new FesaException("Invalid OpenParam: " + value);
			}

			int sourceSep = value.indexOf(File.separatorChar, targetSep + 1);
			if (sourceSep == -1) {
				throw new FesaException("Invalid OpenParam: " + value);
			}

			return new OpenParam(value.substring(0, targetSep), value.substring(targetSep + 1, sourceSep),
					value.substring(sourceSep + 1));
		}
	}

	/**
	 * Logger for this class.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(OpenBaseHandler.class);

	protected abstract FileType getFileType();

	protected abstract String getEventKey();

	protected abstract Set<IFile> getRelatedFiles(IFile mainFile);

	protected abstract IFile getRelatedFile(OpenParam openParam);

	/**
	 * {@inheritDoc}
	 */
	public Object execute(final ExecutionEvent event) throws ExecutionException {
		String launchString = (String) event.getParameters().get(getEventKey());
		if (launchString == null) {
			List<IFile> files = retrieveFesaFiles(event);
			if (files.size() == 0) {
				return null;
			}
			// Only the first selected file is used, and the rest of the selection is ignored.
			Set<IFile> relatedFiles = getRelatedFiles(files.get(0));
			// A null set falls through to the final return null, which gives the same result as an
			// empty set.
			if (relatedFiles != null) {
				for (IFile f : relatedFiles) {
					PluginUtils.openInEditor(f, getFileType());
				}
				return null;
			}
		} else {
			try {
				OpenParam openParam = OpenParam.fromString(launchString);
				IFile file = getRelatedFile(openParam);
				if (file != null) {
					PluginUtils.openInEditor(file, getFileType());
				}
			} catch (FesaException e) {
				LOGGER.error("Error getting related file", e);
			}
		}

		return null;
	}

}
