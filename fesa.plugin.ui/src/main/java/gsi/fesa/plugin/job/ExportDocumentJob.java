/*
 * Background job that exports each valid FESA document to the database unless it is in the
 * Production state. For each file it validates the document and asks LabUtils for its state. It
 * then either logs why a production design class or deploy unit is refused, or calls the
 * DataBaseManager service with the literal "x86_64". Invalid documents and exceptions are recorded
 * per file in the inherited failures map, and the loop continues.
 */
package gsi.fesa.plugin.job;

import cern.fesa.control.database.DataBaseManager;
import cern.fesa.control.utils.LabUtils;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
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

/** The implementation of a job for exporting documents to the database.
 *
 */
public class ExportDocumentJob extends ValidationJob {
	private static final Logger LOGGER = LoggerFactory.getLogger(ExportDocumentJob.class);
	private static String JOB_NAME = "FESA export document job";

	/** Create a new instance of a specialized job. 
	 * Can contain one or more FESA files. 
	 *
	 * @param fesaFiles the FESA files
	 */
	public ExportDocumentJob(List<IFile> fesaFiles) {
		super(JOB_NAME, fesaFiles);
	}

	@Override
	public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
		try {
			String message = Messages.get(Message.EXPORT_PROCESS);
			monitor.beginTask(message, fesaFiles.size() * 2);
			for (IFile file : fesaFiles) {
				try {
					FesaDocument document = new FesaDocument(file.getLocationURI());
					if (isValid(file, document, SubMonitor.convert(monitor, message, 100))) {
						monitor.subTask(message + " " + file.getName());
						String state = LabUtils.determineFESADocumentState(document);
						// Instantiation documents are exported even in Production; only
						// non-instantiation documents in that state are refused. A refused
						// document is neither exported nor recorded as a failure. Production
						// entities that are neither DesignClass nor DeployUnit are skipped without
						// a log.
						if (state.equals("Production") && !document.isInstantiationClass()) {
							FesaEntity entity = document.read();
							if (entity instanceof DesignClass) {
								LOGGER.error("{} is operational and can not be exported to the database manually.\nThe database export is included in the FESA class release procedure.", file.getName());
							} else if (entity instanceof DeployUnit) {
								LOGGER.error("{} is operational and can not be exported to the database manually.\nThe database export is included in the FESA deploy-unit release procedure.", file.getName());
							}
						} else { 
							// A false export result is only logged as an error, so it does not
							// enter the failures map.
							if (ServiceLocator.getService(DataBaseManager.class).export(document, "x86_64")) {
								LOGGER.info("{} is exported to the database.", file.getName());
							} else {
								LOGGER.error("{} could NOT be exported to the database.", file.getName());
							}
						}
					} else {
						failures.put(file, invalidDocumentException(file));
					}
				} catch (Exception e) {
					failures.put(file, e);
				}
				monitor.worked(1);
			}
			return computeReturnStatus();
		} finally {
			monitor.done();
		}
	}
}
