package cern.fesa.plugin.job;

import cern.fesa.control.synchronization.SynchronizerFactory;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.plugin.core.CDTProjectManager;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import java.io.File;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Synchronizes the code of each valid class design or deploy unit (C++ skeletons and Makefile, see
 * Synchronizer.synchronizeCode), refreshes its project and configures the CDT include paths anew, since the
 * Makefile may have changed. Also run synchronously (runInWorkspace) by other operations: it takes the rules
 * of its workspace changes itself.
 */
public class SynchronizationJob extends ValidationJob {

  private static final Logger LOGGER = LoggerFactory.getLogger(SynchronizationJob.class);

  private static final String JOB_NAME = "FESA code synchronization job";

  /**
   * @param fesaFiles the class designs and deploy units to synchronize
   */
  public SynchronizationJob(List<IFile> fesaFiles) {
    super(JOB_NAME, fesaFiles);
  }

  @Override
  public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
    String message = Messages.get(Message.SYNCHRONIZATION_PROCESS) + " code";
    return forEachValidDocument(monitor, message, 2, (file, document, progress) -> {
      FesaEntity entity = document.read();
      List<File> written = SynchronizerFactory.getInstance().getSynchronizer(entity.getFesaVersion())
          .synchronizeCode(document);
      LOGGER.info("Code of {} is synchronized ({} files written)", file.getName(), written.size());
      file.getProject().refreshLocal(IResource.DEPTH_INFINITE, progress.split(1));
      CDTProjectManager.configureIncludes(file.getProject());
    });
  }

  @Override
  protected ISchedulingRule createJobRule() {
    return fesaProjectRule();
  }
}
