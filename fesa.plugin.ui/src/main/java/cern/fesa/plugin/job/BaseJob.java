package cern.fesa.plugin.job;

import cern.fesa.plugin.core.Activator;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.progress.IProgressConstants;

/**
 * Base of the FESA jobs: a workspace job on FESA files that collects a failure per file.
 */
public abstract class BaseJob extends WorkspaceJob {

  /** The files the job works on */
  protected final List<IFile> fesaFiles;

  /** The cause of the failure of each file that failed */
  protected final Map<IResource, Exception> failures = new LinkedHashMap<IResource, Exception>();

  protected BaseJob(String name, List<IFile> fesaFiles) {
    super(name);
    this.fesaFiles = fesaFiles;
    setUser(true);
    // The failures are shown by ErrorReportDialog, not by the platform's error dialog.
    setProperty(IProgressConstants.NO_IMMEDIATE_ERROR_PROMPT_PROPERTY, Boolean.TRUE);
  }

  /**
   * @return the failures collected so far
   */
  public Map<IResource, Exception> getFailures() {
    return failures;
  }

  /**
   * @return {@link Status#OK_STATUS} without failures, else an error with one entry per failed file
   */
  protected IStatus computeReturnStatus() {
    if (failures.isEmpty()) {
      return Status.OK_STATUS;
    }
    MultiStatus status = new MultiStatus(Activator.PLUGIN_ID, IStatus.ERROR,
        failures.size() + " FESA file(s) failed", null);
    for (Map.Entry<IResource, Exception> failure : failures.entrySet()) {
      status.add(new Status(IStatus.ERROR, Activator.PLUGIN_ID,
          failure.getKey().getName() + ": " + failure.getValue().getMessage(), failure.getValue()));
    }
    return status;
  }
}
