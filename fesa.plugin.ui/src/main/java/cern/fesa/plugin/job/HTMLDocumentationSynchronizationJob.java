/*
 * Regenerates the HTML documentation of each selected FESA file and opens the result in the
 * workbench browser editor. runInWorkspace takes the files one at a time. For each file it checks
 * validity with the inherited isValid, reads the entity to choose a version-specific Synchronizer,
 * writes the HTML, refreshes the project's docs folder and opens the produced file. Per-file
 * errors go into the inherited failures map, so the loop goes on, and computeReturnStatus turns
 * that map into the job result.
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
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HTMLDocumentationSynchronizationJob extends ValidationJob {

	/**
	 * Class logger.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(HTMLDocumentationSynchronizationJob.class);
	
	/**
	 * Job name
	 */
	private static final String JOB_NAME = "FESA html documentation synchronization job";
	
	/**
	 * Constructor.
	 * 
	 * @param fesaFiles list of FESA files to synchronize
	 */
	public HTMLDocumentationSynchronizationJob(List<IFile> fesaFiles) {
		super(JOB_NAME, fesaFiles);
	}

	@Override
	public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
		 try {
			 // synchronization message to display
	          String syncMessage = Messages.get(Message.SYNCHRONIZATION_PROCESS) + " html";
	            
	          // The total is twice the file count, but the loop reports only one unit per file;
	          // the SubMonitor built next from the same monitor is the one isValid receives.
	          monitor.beginTask(syncMessage, fesaFiles.size() * 2);
	          SubMonitor subMonitor = SubMonitor.convert(monitor, 100);
	          
	          // synchronize the documentation of each file
	          for (IFile f : fesaFiles) {
	              String fileName = f.getName();
	              try {
	            	  FesaDocument d = new FesaDocument(f.getLocationURI());
	            	  if (isValid(f, d, subMonitor)) {
	            		  monitor.subTask(syncMessage + " " + fileName);
	            		  FesaEntity entity = d.read();
	            		  // The synchronizer is chosen by the FESA version stored in the document,
	            		  // so the document must be read before anything is synchronized.
	            		  Synchronizer synchronizer = SynchronizerFactory.getInstance().getSynchronizer(entity.getFesaVersion());
	            		  
	            		  File htmlDoc = synchronizer.synchronizeHTMLDocumentation(d);
	            		  LOGGER.info("HTML documentation for {} is synchronized", f.getName());
	            		  // refresh the documentation folder of the project
	            		  IFolder docFolder = f.getProject().getFolder("docs");
	            		  // The refresh comes first so that the freshly written HTML file is known
	            		  // to the workspace before the IFile for it is looked up and opened
	            		  // below.
	            		  docFolder.refreshLocal(IResource.DEPTH_INFINITE, null);
	            		  // open in editor
	            		  if (htmlDoc != null) {
	            			  // A null result means no HTML file was produced; nothing is opened
	            			  // then, and no failure is recorded.
	            			  openInEditor(docFolder.getFile(htmlDoc.getName()), "org.eclipse.ui.browser.editor");
	            		  }
	            	  }
	            	  else {
	            		  failures.put(f, invalidDocumentException(f));
	            	  }
	              }
	              catch (Exception e) {
	            	  // Any exception, from reading, synchronizing or refreshing, is kept against
	            	  // this file only, and the next file is still processed.
	            	  failures.put(f, e);
	              }
	              monitor.worked(1);
	          }

	          return computeReturnStatus();
	      }
	      finally {
	          monitor.done();
	      }
	}

	@Override
	protected ISchedulingRule createJobRule() {
		return fesaProjectRule();
	}

}
