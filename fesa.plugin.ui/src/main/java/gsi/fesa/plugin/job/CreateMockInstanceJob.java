/*
 * Background job that validates each given FESA document and asks the synchronizer matching its
 * FESA version to produce a mock instance document. Files are handled one after another. A failed
 * validation or any exception is recorded for that file in the inherited failures map, and the
 * loop continues. After each processed file the project is refreshed so that generated files show
 * up in the workspace.
 */
package gsi.fesa.plugin.job;

import cern.fesa.control.synchronization.Synchronizer;
import cern.fesa.control.synchronization.SynchronizerFactory;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.FesaEntity;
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

/** A job which handles the creation of a mock instance document. 
 *
 */
public class CreateMockInstanceJob extends ValidationJob {
	private static final Logger LOGGER = LoggerFactory.getLogger(CreateMockInstanceJob.class);
	private static final String JOB_NAME = "FESA condition handling job";

	/** Create a new instance of a specialized job. 
	 * Can contain one or more FESA instance files.
	 *
	 * @param fesaFiles the FESA instance files
	 */
	public CreateMockInstanceJob(List<IFile> fesaFiles) {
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
					// Validation runs before the document is read, so reading and the synchronizer
					// lookup happen only for valid files.
					if (isValid(file, document, SubMonitor.convert(monitor, syncMessage, 100))) {
						monitor.subTask(syncMessage + " " + fileName);

						FesaEntity entity = document.read();
						// The synchronizer is chosen per file from that file's FESA version, so a
						// list mixing versions may use different synchronizers.
						Synchronizer synchronizer = SynchronizerFactory.getInstance().getSynchronizer(
								entity.getFesaVersion());
						LOGGER.info("Create mock instance document for {}", document.getName());
						// A null result only suppresses the success log; it is not recorded as a
						// failure.
						if (synchronizer.synchronizeMockInstance(document) != null){
							LOGGER.info("Mock instance document for {} created.", document.getName());
						}						
						file.getProject().refreshLocal(IResource.DEPTH_INFINITE, null);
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

	@Override
	protected ISchedulingRule createJobRule() {
		return fesaProjectRule();
	}

}
