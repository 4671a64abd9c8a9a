/*
 * Background job that exports design classes, deploy units and instantiation documents to the
 * database, using one DataBaseManager looked up before the loop. The entity type read from each
 * file picks the export call, and only design classes are validated first. Failures are kept per
 * file in the inherited failures map.
 */
package gsi.fesa.plugin.job;

import cern.fesa.control.database.DataBaseManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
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

/** The implementation of a job for exporting class and instance xmls to the database.
 *
 */
public class ExportSubsetJob extends ValidationJob {
	private static final Logger LOGGER = LoggerFactory.getLogger(ExportSubsetJob.class);
	private static String JOB_NAME = "FESA export subset job";

	/** Create a new instance of a specialized job. 
	 * Can contain one or more FESA files.
	 *
	 * @param fesaFiles the FESA files
	 */
	public ExportSubsetJob(List<IFile> fesaFiles) {
		super(JOB_NAME, fesaFiles);
	}

	@Override
	public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
		try {
			String message = Messages.get(Message.EXPORT_PROCESS);
			monitor.beginTask(message, fesaFiles.size() * 2);
			DataBaseManager dataBaseManager = ServiceLocator.getService(DataBaseManager.class);
			for (IFile file : fesaFiles) {
				try {
					FesaDocument document = new FesaDocument(file.getLocationURI());
					// The document is read before any validation, so a read error is recorded as
					// that file's failure. Entities of any other type are skipped silently.
					FesaEntity entity = document.read();
					if (entity instanceof DesignClass) {
						if (isValid(file, document, SubMonitor.convert(monitor, message, 100))) {
							monitor.subTask(message + " " + file.getName());
							// The boolean result of export is ignored here, so the info line is
							// logged whether or not the export succeeded.
							dataBaseManager.export(document, "x86_64");
							LOGGER.info("{} is exported", file.getName());
						} else {
							failures.put(file, invalidDocumentException(file));
						}
					} else if (entity instanceof DeployUnit) {
						dataBaseManager.export(document, "x86_64");
						LOGGER.info("{} is exported", file.getName());
					} else if (entity instanceof InstantiationClass) {
						// Instantiation documents use the export overload without the "x86_64"
						// argument.
						dataBaseManager.export(document);
						LOGGER.info("{} is exported", file.getName());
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
