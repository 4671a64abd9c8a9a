/*
 * Promotes each selected FESA instance file through the InstantiationManager, using the
 * DocumentFixer both as the validity check before promotion and as a fix-up pass after it. Files
 * are handled one at a time. A file whose fix result is not ok is recorded in the inherited
 * failures map with invalidDocumentException, and other exceptions are recorded as they are. After
 * each file, its parent folder is refreshed one level deep. The job result comes from
 * computeReturnStatus once the monitor has been closed.
 */
package cern.fesa.plugin.job;

import cern.fesa.control.instantiation.InstantiationManager;
import cern.fesa.control.validation.DocumentFixer;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.utils.service.ServiceLocator;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Job in charge of promoting FESA instances.
 */
public class PromotionJob extends ValidationJob {

    
	/**
     * Class logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(PromotionJob.class);
    
    /**
     * Job name.
     */
    private static final String JOB_NAME = "FESA Promotion Job";
    
    /**
     * Document fixer.
     */
    private static final DocumentFixer FIXER = ServiceLocator.getService(DocumentFixer.class);
    
    /**
     * Instantiation manager.
     */
    private static final InstantiationManager INSTANTIATION_MANAGER = ServiceLocator.getService(InstantiationManager.class);
    
    /**
     * Constructor.
     * 
     * @param fesaFiles list of fesa files to promote
     */
    public PromotionJob(List<IFile> fesaFiles) {
        super(JOB_NAME, fesaFiles);
    }

    @Override
    public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
        try {
            String message = Messages.get(Message.PROMOTE_INSTANCE_PROCESS);
            // One unit per file, since no sub monitor is split off here.
            monitor.beginTask(message, fesaFiles.size());
            
            for (IFile f : fesaFiles) {
                try {
                	FesaDocument fesaDocument = new FesaDocument(f.getLocationURI());
                	// Validity here is the fixer's result rather than isValid; when it is not ok,
                	// promotion is skipped and a failure is recorded instead.
                	if (FIXER.fix(fesaDocument).isOk()) {   
	                	monitor.subTask(message + " " + f.getName());
	                	INSTANTIATION_MANAGER.promoteInstance(fesaDocument);
	                	// The second fix pass runs on the promoted document, and its result is not
	                	// checked.
	                	FIXER.fix(fesaDocument);
	                	
	                	// The FEC name only feeds the log line; if reading fails or the entity is
	                	// not an InstantiationClass, the error is logged as a warning and the
	                	// empty name is printed.
	                	String fecName = "";
	                	try {
	                	    fecName = ((InstantiationClass) fesaDocument.read()).getFecName();
	                	} catch (Exception e) {
	                	    LOGGER.warn("Unable to get FEC name for instance " + f.getName(), e);
	                	}
	                	
	                	LOGGER.info("{}: {} is promoted", fecName, f.getName());
	                	LOGGER.info("Please synchronize the code to benefit from the changes.");
                	}
                	else {
                		failures.put(f, invalidDocumentException(f));
                	}
                	// The refresh runs whether the file was promoted or rejected.
                	f.getParent().refreshLocal(IFolder.DEPTH_ONE, null);
                }
                catch (CoreException e) {}
                catch (Exception e) {
                	failures.put(f, e);
                }
                monitor.worked(1);
            }
        }
		finally {
			monitor.done();
		}
        // The status is computed after monitor.done() has already run in the finally block.
        return computeReturnStatus();
    }
    
    @Override
    protected ISchedulingRule createJobRule() {
        return fesaProjectRule();
    }
}
