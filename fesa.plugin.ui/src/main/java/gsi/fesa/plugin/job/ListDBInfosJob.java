/*
 * Background job that compares each valid FESA document with what the lab database already holds.
 * For design classes and deploy units it lists the stored designs and logs an error for every
 * stored version that greaterOrEqual reports as not below the workspace version, or an info line
 * when nothing is stored. For instantiation classes it hands the listing to LabDataBaseManager.
 * Invalid documents and exceptions go into the inherited failures map per file.
 */
package gsi.fesa.plugin.job;

import cern.fesa.control.database.LabDataBaseManager;
import cern.fesa.control.release.ReleaseManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.version.Version;
import cern.fesa.plugin.job.ValidationJob;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.utils.service.ServiceLocator;

import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A job that checks the version numbers in the current database.
 *
 */
public class ListDBInfosJob extends ValidationJob {
	private static final Logger LOGGER = LoggerFactory.getLogger(ListDBInfosJob.class);
	private static String JOB_NAME = "FESA check database job";

	/** Create a new instance of a specialized job.
	 * Can contain one or more FESA files.
	 *
	 * @param fesaFiles the FESA files
	 */
	public ListDBInfosJob(List<IFile> fesaFiles) {
		super(JOB_NAME, fesaFiles);
	}

	@Override
	public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
		try {
			String message = Messages.get(Message.DB_CHECK_PROCESS);
			monitor.beginTask(message, fesaFiles.size() * 2);
			for (IFile file : fesaFiles) {
				try {
					FesaDocument document = new FesaDocument(file.getLocationURI());
					if (isValid(file, document, SubMonitor.convert(monitor, message, 100))) {
						monitor.subTask(message + " " + file.getName());
						FesaEntity entity = document.read();
						// The release environment name is looked up once per file and is used only
						// in the log messages.
						String environment = ServiceLocator.getService(ReleaseManager.class).getCurrentReleaseEnvironment()
								.getName();
						if (entity instanceof DesignClass || entity instanceof DeployUnit) {
							Version currentVersion = entity.getVersion();
							Map<String, LabDataBaseManager.DesignInfo> versionsInDB = ServiceLocator.getService(LabDataBaseManager.class)
									.listFESADesignsInDB(document);
							// Each stored design is checked on its own, so several matching
							// entries produce several pairs of error lines; the job takes no
							// further action on a match.
							for (Map.Entry<String, LabDataBaseManager.DesignInfo> item: versionsInDB.entrySet()) {
								if (item.getValue().getVersion().greaterOrEqual(currentVersion)) {
									LOGGER.error("FESA design {} ({}.{}.{}) is already in the database ({}).", 
											item.getValue().getName(),item.getValue().getVersion().major, 
											item.getValue().getVersion().minor, item.getValue().getVersion().tiny, environment);
									LOGGER.error("Please adapt the versions in the current FESA design in the workspace prior to the database export.");
								}
							}
							// An empty map gives the info line, while a non-empty map with no
							// matching version logs nothing at all.
							if (versionsInDB.isEmpty()) {
								LOGGER.info("Nothing found in {} FESA database for {}.", environment, entity.getName());
							}
						} else if (entity instanceof InstantiationClass) {
							// Any result of this call is not used here.
							ServiceLocator.getService(LabDataBaseManager.class)
								.listFESADeviceInformationInDB((InstantiationClass)entity);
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
