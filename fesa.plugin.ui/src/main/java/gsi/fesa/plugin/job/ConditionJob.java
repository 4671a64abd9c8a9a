/*
 * Background job that, for each given FESA design of version 3.1.0 or later, validates the
 * document, generates its condition XML, pushes that XML to the database and generates the
 * condition header. runInWorkspace walks the file list in order and reads each document once. It
 * records per-file failures in the inherited failures map instead of stopping, so one broken file
 * does not end the run. Once every file is processed, the status comes from the inherited
 * computeReturnStatus.
 */
package gsi.fesa.plugin.job;

import cern.fesa.control.utils.LabConditionUtils;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.version.Version;
import cern.fesa.plugin.job.ValidationJob;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A job which handles condition instances. 
 * It is responsible for creating and uploading the corresponding XML file to the database.
 * Further the condition header file is created.
 *
 */
public class ConditionJob extends ValidationJob {
	private static final Logger LOGGER = LoggerFactory.getLogger(ConditionJob.class);
	private static final String JOB_NAME = "FESA condition handling job";

	/** Create a new instance of a specialized job. 
	 * Can contain one or more FESA files.
	 *
	 * @param fesaFiles the FESA files
	 */
	public ConditionJob(List<IFile> fesaFiles) {
		super(JOB_NAME, fesaFiles);
	}

	@Override
	public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
		try {
			String syncMessage = Messages.get(Message.SYNCHRONIZATION_PROCESS) + " conditions";
			monitor.beginTask(syncMessage, fesaFiles.size() * 2);

			for (IFile file : fesaFiles) {
				String fileName = file.getName();
				try {
					FesaDocument document = new FesaDocument(file.getLocationURI());
					FesaEntity entity = document.read();
					if (entity instanceof DesignClass) {
						// Files older than 3.1.0 are skipped with only an error log and are not
						// recorded as failures.
						if (entity.getFesaVersion().greaterOrEqual(
								new Version(3, 1, 0))) {
							if (isValid(file, document, SubMonitor.convert(monitor, syncMessage, 100))) {
								monitor.subTask(syncMessage + " " + fileName);

								LOGGER.info("Generating condition xml file for {}.", fileName);
								// Database upload and header generation run only when
								// generateConditionXML returns false. checkConditionXML must then
								// pass before the insert, and a false insert result falls back to
								// an update.
								if (!LabConditionUtils.generateConditionXML(document)) {
									if (LabConditionUtils.checkConditionXML(document)) {
										LOGGER.info("Inserting condition xml file for {} into database.", fileName);
										if (!LabConditionUtils.insertConditionXMLintoDatabase(document)) {
											LOGGER.info("Updating condition xml file for {} in database.", fileName);
											LabConditionUtils.updateConditionXMLinDatabase(document);
										}
										LOGGER.info("Generating condition header for {}.", fileName);
										LabConditionUtils.generateConditionHeader(document);
									}
								}
								// Refreshing the whole project to infinite depth lets the
								// workspace pick up the files written to disk above.
								file.getProject().refreshLocal(IResource.DEPTH_INFINITE, null);
							} else {
								failures.put(file, invalidDocumentException(file));
							}
						} else {
							LOGGER.error("The lab's conditions are supported from FESA3 3.1.0 on.");
						}
					}
				} catch (Exception e) {
					// Any exception, including one from reading or from the database calls, is
					// stored for this file and the loop moves on to the next file.
					failures.put(file, e);
				}
				monitor.worked(1);
			}
			return computeReturnStatus();
		} finally {
			monitor.done();
		}
	}

	@Override
	protected ISchedulingRule createJobRule() {
		return fesaProjectRule();
	}



}
