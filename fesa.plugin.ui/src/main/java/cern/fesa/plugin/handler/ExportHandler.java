/*
 * Sends the selected FESA files to a background export job, but only when the selection is
 * non-empty and PluginUtils finds no DEV version among them. Otherwise the whole selection is
 * refused, so a single DEV file blocks the export of all the others.
 */
package cern.fesa.plugin.handler;

import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.job.ExportJob;
import cern.fesa.plugin.popup.ErrorReportDialog;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler for the export to database command.
 *
 */
public class ExportHandler extends BaseHandler {

	/**
	 * Logger for this class.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(ExportHandler.class);

	/**
	 * {@inheritDoc}
	 */
	public Object execute(final ExecutionEvent event) throws ExecutionException {
		List<IFile> fesaFiles = retrieveFesaFiles(event);
		if (!fesaFiles.isEmpty()) {
			if (!PluginUtils.containsDEVversion(fesaFiles)) {
				ExportJob job = new ExportJob(fesaFiles);
				ErrorReportDialog.openErrorReportOnFailure(job);
				job.schedule();
			} else {
				// Nothing is scheduled and no dialog appears; the refusal only reaches the log.
				LOGGER.error("DEV versions may not be exported to the database.");
			}
		}
		return null;
	}
}
