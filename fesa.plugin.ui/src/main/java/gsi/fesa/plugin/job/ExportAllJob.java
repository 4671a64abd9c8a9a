package gsi.fesa.plugin.job;

import cern.fesa.control.release.ReleaseManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.plugin.job.ValidationJob;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.utils.service.ServiceLocator;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The implementation of a job for exporting class and instance xmls and documents to the database.
 *
 */
public class ExportAllJob extends ValidationJob {
	private static final Logger LOGGER = LoggerFactory.getLogger(ExportAllJob.class);
	private static String JOB_NAME = "FESA export class, deploy-unit, instance file job";
	private final List<String> fecs;

	/** Create a new instance of a specialized job. 
	 * Can contain one or more FESA files.
	 *
	 * @param fesaFiles the FESA files
	 * @param fecs the names of the reference nodes the user selected
	 */
	public ExportAllJob(List<IFile> fesaFiles, List<String> fecs) {
		super(JOB_NAME, fesaFiles);
		// The list is stored as given, and its order sets the export order for each file.
		this.fecs = fecs;
	}

	@Override
	public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
		try {
			String message = Messages.get(Message.EXPORT_PROCESS);
			monitor.beginTask(message, fesaFiles.size() * 2);
			for (IFile file : fesaFiles) {
				// Each file is exported once per selected node and is re-read and revalidated each
				// time. With an empty node list, nothing is exported.
				for (String fec : fecs) {
					try {
						FesaDocument document = new FesaDocument(file.getLocationURI());
						if (isValid(file, document, SubMonitor.convert(monitor, message, 100))) {
							monitor.subTask(message + " " + file.getName());
							// A false result is neither logged nor recorded in failures; only
							// success is reported.
							if (ServiceLocator.getService(ReleaseManager.class).exportAllToDatabase(document, fec)) {
								LOGGER.info("{} and its dependencies are exported to the database", file.getName());
							}
						} else {
							failures.put(file, invalidDocumentException(file));
						}
					} catch (Exception e) {
						failures.put(file, e);
					}
				}
				// Progress advances once per file, however many nodes there are.
				monitor.worked(1);
			}
			return computeReturnStatus();
		} finally {
			monitor.done();
		}
	}
}
