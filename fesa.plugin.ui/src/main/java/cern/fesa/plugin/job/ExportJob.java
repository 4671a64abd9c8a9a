package cern.fesa.plugin.job;

import cern.fesa.control.database.DataBaseManager;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.extensions.DefaultExportJobExtension;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.utils.service.ServiceLocator;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exports each valid FESA file to the database of the current release environment: class designs and deploy
 * units for the CPU x86_64 (as the lab's export jobs do), instances with the device IDs the database gives
 * back. After each export the export extension of the lab runs.
 */
public class ExportJob extends ValidationJob {

  private static final Logger LOGGER = LoggerFactory.getLogger(ExportJob.class);

  private static final String JOB_NAME = "FESA export job";

  /** The CPU class designs and deploy units are exported for */
  private static final String CPU = "x86_64";

  /**
   * @param fesaFiles the files to export
   */
  public ExportJob(List<IFile> fesaFiles) {
    super(JOB_NAME, fesaFiles);
  }

  @Override
  public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
    DataBaseManager dataBaseManager = ServiceLocator.getService(DataBaseManager.class);
    DefaultExportJobExtension extension = ServiceLocator.getService(DefaultExportJobExtension.class);
    return forEachValidDocument(monitor, Messages.get(Message.EXPORT_PROCESS), 1, (file, document, progress) -> {
      boolean instance = document.isInstantiationClass() || file.getName().endsWith(".instancesubset");
      if (instance ? dataBaseManager.export(document) : dataBaseManager.export(document, CPU)) {
        LOGGER.info("{} is exported to the database.", file.getName());
        extension.afterSingleExport(file, document);
      } else {
        failures.put(file, new FesaException(file.getName() + " could not be exported to the database."));
      }
    });
  }

  @Override
  protected ISchedulingRule createJobRule() {
    return fesaProjectRule();
  }
}
