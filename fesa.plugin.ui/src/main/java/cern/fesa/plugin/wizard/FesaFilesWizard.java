package cern.fesa.plugin.wizard;

import cern.fesa.plugin.popup.ErrorReportDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;

/**
 * Abstract wizard for which input is a list of {@link IFile} referencing FESA files.
 */
public abstract class FesaFilesWizard extends FesaWizard {

    /** The input files. */
    protected final List<IFile> fesaFiles;

    /** The failures. Store the cause of any problem for any of the input files. */
    protected final Map<IResource, Exception> failures;

    /** Work unit. */
    public static final int WORK_UNIT = 1;

    /**
     * Constructor.
     * 
     * @param fesaFiles the input files.
     */
    public FesaFilesWizard(List<IFile> fesaFiles) {
        this.fesaFiles = fesaFiles;
        // One entry per resource: a later put for the same resource replaces the earlier cause.
        this.failures = new HashMap<IResource, Exception>();
        setHelpAvailable(false);
    }

    /**
     * Compute the boolean to return from {@link #performFinish()} method.
     * 
     * @return true if all actions have been accomplished successfully.
     */
    protected boolean computeReturnCode() {
        if (this.failures.isEmpty()) {
            return true;
        }
        // Show all collected causes at once, then clear them so a repeated Finish starts empty.
        // Returning false keeps the wizard open.
        ErrorReportDialog report = new ErrorReportDialog(getShell(), this.failures);
        report.open();
        this.failures.clear();
        return false;
    }

    /**
     * 
     * @return whether or not this wizard needs a progress bar.
     */
    public boolean needsProgressMonitor() {
        // Subclasses run work through getContainer().run, which reports to this monitor.
        return true;
    }

}
