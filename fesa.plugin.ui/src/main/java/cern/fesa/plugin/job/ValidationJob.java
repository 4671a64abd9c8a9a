package cern.fesa.plugin.job;

import cern.fesa.control.configuration.LabParameters;
import cern.fesa.control.validation.Validator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.core.PluginUtils;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceRuleFactory;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.MultiRule;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validates FESA files: each error becomes a FESA problem marker on its file. The FESA jobs extend it and validate
 * each document before working on it.
 */
public class ValidationJob extends BaseJob {

  private static final Logger LOGGER = LoggerFactory.getLogger(ValidationJob.class);

  /** The marker type of the FESA problems */
  public static final String PROBLEM_MARKER = "fesa.plugin.ui.problem";

  public ValidationJob(List<IFile> fesaFiles) {
    this("FESA validation job", fesaFiles);
  }

  protected ValidationJob(String name, List<IFile> fesaFiles) {
    super(name, fesaFiles);
    setRule(createJobRule());
  }

  @Override
  public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
    return forEachValidDocument(monitor, "Validating FESA documents", 1,
        (file, document, progress) -> LOGGER.info("{} is valid", file.getName()));
  }

  /** The work of a job on each valid document */
  protected interface DocumentWork {
    void run(IFile file, FesaDocument document, SubMonitor progress) throws Exception;
  }

  /**
   * Validates each file and does the work on the valid ones; the failure of a file is kept and the next one
   * goes on.
   * @param ticks the progress of each file: one for its validation, the others for the work
   * @return see {@link #computeReturnStatus()}
   */
  protected IStatus forEachValidDocument(IProgressMonitor monitor, String message, int ticks, DocumentWork work) {
    SubMonitor progress = SubMonitor.convert(monitor, message, fesaFiles.size() * ticks);
    try {
      for (IFile file : fesaFiles) {
        try {
          FesaDocument document = PluginUtils.toFesaDocument(file);
          if (isValid(file, document, progress.split(1))) {
            progress.subTask(message + " " + file.getName());
            work.run(file, document, progress);
          } else {
            failures.put(file, invalidDocumentException(file));
          }
        } catch (Exception e) {
          failures.put(file, e);
        }
      }
      return computeReturnStatus();
    } finally {
      monitor.done();
    }
  }

  /**
   * Validates the document, see {@link #validate(IFile, FesaDocument)}.
   * @return true when the document has no error
   */
  protected boolean isValid(IFile file, FesaDocument document, IProgressMonitor monitor) throws CoreException {
    try {
      return validate(file, document);
    } finally {
      monitor.done();
    }
  }

  /**
   * Validates the document and shows its problems as markers of the file (and on the FESA console when the lab
   * asks for it).
   * @return true when the document has no error
   */
  public static boolean validate(IFile file, FesaDocument document) throws CoreException {
    List<FesaDocumentError> errors = new Validator().validate(document, false);
    if (LabParameters.VALIDATION_EMPTY_ECLIPSE_PROBLEMS_LISTS) {
      ResourcesPlugin.getWorkspace().getRoot().deleteMarkers(PROBLEM_MARKER, true, IResource.DEPTH_INFINITE);
    }
    file.deleteMarkers(PROBLEM_MARKER, true, IResource.DEPTH_ZERO);
    for (FesaDocumentError error : errors) {
      IMarker marker = file.createMarker(PROBLEM_MARKER);
      marker.setAttribute(IMarker.MESSAGE, error.getMessage());
      marker.setAttribute(IMarker.SEVERITY, error.getLevel() == FesaDocumentError.ErrorLevel.ERROR
          ? IMarker.SEVERITY_ERROR : error.getLevel() == FesaDocumentError.ErrorLevel.WARNING
          ? IMarker.SEVERITY_WARNING : IMarker.SEVERITY_INFO);
    }
    if (LabParameters.VALIDATION_RESULTS_ON_FESA_CONSOLE) {
      PluginUtils.printValidationResultsToConsole(errors);
    }
    return !Validator.containsError(errors);
  }

  /**
   * @return the failure of a file that is not valid
   */
  protected Exception invalidDocumentException(IFile file) {
    return new FesaException(file.getName() + " is not a valid FESA document. See the Problems view.");
  }

  /**
   * @return the scheduling rule of the job, by default none
   */
  protected ISchedulingRule createJobRule() {
    return null;
  }

  /**
   * @return a rule covering the changes and refreshes of the projects of the files
   */
  protected ISchedulingRule fesaProjectRule() {
    Set<IProject> projects = new LinkedHashSet<IProject>();
    for (IFile file : fesaFiles) {
      projects.add(file.getProject());
    }
    IResourceRuleFactory factory = ResourcesPlugin.getWorkspace().getRuleFactory();
    ISchedulingRule rule = null;
    for (IProject project : projects) {
      rule = MultiRule.combine(rule, MultiRule.combine(factory.modifyRule(project), factory.refreshRule(project)));
    }
    return rule;
  }

  /**
   * Opens the file in the editor, on the UI thread.
   */
  protected void openInEditor(IFile file, String editorId) {
    PluginUtils.openInEditor(file, editorId);
  }
}
