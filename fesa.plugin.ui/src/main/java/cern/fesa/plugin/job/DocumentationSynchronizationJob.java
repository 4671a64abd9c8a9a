/*
 * Runs as a workspace job over the given files. The inherited forEachValidDocument hands each
 * document to a callback. The callback reads the document's entity, has the synchronizer for that
 * entity's FESA version write the text, then refreshes the docs folder. The scheduling rule comes
 * from the inherited fesaProjectRule.
 */
package cern.fesa.plugin.job;

import cern.fesa.control.synchronization.SynchronizerFactory;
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
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the documentation of each valid FESA file as text into its project's docs folder
 * (P/docs/&lt;name&gt;.txt) and refreshes that folder.
 */
public class DocumentationSynchronizationJob extends ValidationJob {

  private static final Logger LOGGER = LoggerFactory.getLogger(DocumentationSynchronizationJob.class);

  private static final String JOB_NAME = "FESA documentation synchronization job";

  /**
   * @param fesaFiles the files whose documentation is written
   */
  public DocumentationSynchronizationJob(List<IFile> fesaFiles) {
    super(JOB_NAME, fesaFiles);
  }

  @Override
  public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
    String message = Messages.get(Message.SYNCHRONIZATION_PROCESS) + " documentation";
    // Of the 2 passed here, the callback spends one on the docs refresh through progress.split(1).
    return forEachValidDocument(monitor, message, 2, (file, document, progress) -> {
      FesaEntity entity = document.read();
      // The synchronizer is picked per file from the entity's FESA version, so files of different
      // versions in one run may use different synchronizers.
      File text = SynchronizerFactory.getInstance().getSynchronizer(entity.getFesaVersion())
          .synchronizeDocumentation(document);
      LOGGER.info("Documentation of {} is synchronized in {}", file.getName(), text.getName());
      // Makes the workspace see the text file written on disk; DEPTH_ONE covers only the folder's
      // direct children.
      file.getProject().getFolder("docs").refreshLocal(IResource.DEPTH_ONE, progress.split(1));
    });
  }

  @Override
  protected ISchedulingRule createJobRule() {
    return fesaProjectRule();
  }
}
