/*
 * Creates subset files for each selected FESA document with the Synchronizer for its FESA version.
 * For every file that passes the inherited isValid check, runInWorkspace reads the entity, asks
 * the synchronizer for subsets and, when a result comes back, logs the subset folder and refreshes
 * the whole project. Invalid files and any exception are stored per file in the inherited failures
 * map, and computeReturnStatus turns them into the job status.
 */
package cern.fesa.plugin.job;

import cern.fesa.control.synchronization.Synchronizer;
import cern.fesa.control.synchronization.SynchronizerFactory;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import java.io.File;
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

public class SubsetCreationJob extends ValidationJob {

	/**
	 * Class logger.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(SubsetCreationJob.class);

	/**
	 * Job name
	 */
	private static final String JOB_NAME = "FESA subset creation job";

	/**
	 * Constructor.
	 * 
	 * @param fesaFiles
	 *            list of FESA files to synchronize
	 */
	public SubsetCreationJob(List<IFile> fesaFiles) {
		super(JOB_NAME, fesaFiles);
	}

	@Override
	public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
		try {
			// synchronization message to display
			String syncMessage = Messages.get(Message.SYNCHRONIZATION_PROCESS) + " " + "subset";
			// The total is twice the file count; the loop adds one unit per file, and the
			// SubMonitor built next is what isValid receives.
			monitor.beginTask(syncMessage, fesaFiles.size() * 2);
			SubMonitor subMonitor = SubMonitor.convert(monitor, 100);

			// launch synchronization
			for (IFile f : fesaFiles) {
				String fileName = f.getName();
				try {
					FesaDocument fesaDocument = new FesaDocument(f.getLocationURI());
					if (isValid(f, fesaDocument, subMonitor)) {
						monitor.subTask(syncMessage + " " + fileName);

						FesaEntity entity = fesaDocument.read();
						// The synchronizer is picked by the document's FESA version, which is why
						// the entity is read first.
						Synchronizer synchronizer = SynchronizerFactory.getInstance().getSynchronizer(entity.getFesaVersion());

						// create subset
						if (synchronizer.synchronizeSubsets(fesaDocument) != null) {
							// The logged folder is the project location plus a separator and
							// "subset"; for example, a project at /work/proj gives
							// /work/proj/subset.
							LOGGER.info("Subset(s) for {} are created in {}.", f.getName(),
									f.getProject().getLocation().toOSString() + File.separator + "subset");
							f.getProject().refreshLocal(IResource.DEPTH_INFINITE, null);
						}
					} else {
						failures.put(f, invalidDocumentException(f));
					}
				} catch (Exception e) {
					failures.put(f, e);
				}
				// Reached once per file, on success and on failure alike.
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
