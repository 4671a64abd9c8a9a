package cern.fesa.plugin.editor.instance;

import cern.fesa.model.instance.Information;
import cern.fesa.model.instance.serialize.XmlSerializer;
import cern.fesa.plugin.editor.instance.ui.InstanceGraphicalEditor;
import cern.fesa.plugin.job.ValidationJob;

import java.io.ByteArrayOutputStream;
import java.util.Collections;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.part.MultiPageEditorPart;
import org.eclipse.wst.sse.ui.StructuredTextEditor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Multi-page editor for instance files
 *
 */
public class InstanceMultipageEditor extends MultiPageEditorPart {
	/** Class-logger */
	private static final Logger LOGGER = LoggerFactory.getLogger(InstanceMultipageEditor.class);
	
	/** Page indexes */
	private final int GRAPHICAL_PAGE_INDEX = 0;
	/**
	 * The graphical page must be added before the source page so that each lands at its fixed
	 * index.
	 */
	private final int SOURCE_PAGE_INDEX = 1;
	
	/** If the source exceeds this number of lines we disable the text syntax highlights!*/
 	private final int MAX_INSTANCE_NUMBER_OF_LINES = 10000;

	/** GUI and Source editor page */
	private InstanceGraphicalEditor graphic;
	private TextEditor source;
	
	
    /**
     * {@inheritDoc}
     */
    @Override
    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
        super.init(site, input);
    }
	
    @Override
	protected void createPages() {
    	// Order matters: the source editor sizes itself from the graphical editor's serialized
    	// instance, and the listener below needs both.
    	createGraphicEditor();
    	createSourceEditor();    
	    setPartName(getEditorInput().getName());
	    final IDocument doc = source.getDocumentProvider().getDocument(getEditorInput());
	    doc.addDocumentListener(new IDocumentListener() {
			
			@Override
			public void documentChanged(DocumentEvent event) {					 					
				// Changes made while the source page is shown are synced later in pageChange. Here
				// only changes made while the GUI page is active, such as the replace in doSave,
				// reach the graphical editor.
				if (getActivePage() == GRAPHICAL_PAGE_INDEX) {	
					graphic.setDocument(doc.get());
					if (source.isDirty()) {
						graphic.setDirtyFlag();
					}
				}
			}
			
			@Override
			public void documentAboutToBeChanged(DocumentEvent event) {
				// Nothing needed
			}
		});	    
	}

	/**
	 * Fesa GUI form editor page of the editor.
	 * It is obtained by creating a Eclipse GUI editor as part of a Standard Eclipse editor.
	 */
	private void createGraphicEditor() {
		graphic = new InstanceGraphicalEditor();
		try {
			addPage(GRAPHICAL_PAGE_INDEX, graphic, getEditorInput());
			setPageText(GRAPHICAL_PAGE_INDEX, "GUI");
		} catch (PartInitException e) {
			LOGGER.error("Error setting up graphical editor", e);
		}
	}

	/**
	 * Standard eclipse text editor bound to the Instance file that is having its GUI editor opened.
	 */
	private void createSourceEditor() {
		// Use StructuredTextEditor as the text editor unless the instance file is too large
		
		// Serialize the instance to count its lines
		XmlSerializer serializer = new XmlSerializer(graphic.getInstanceSchemaLocation());
		ByteArrayOutputStream os  = new ByteArrayOutputStream();
		serializer.serialize(os, graphic.getInstance());
		
		//Should we avoid the Styled text editor because the file has too many lines?
		int numberOfLines = os.toString().split("\n").length;	
		// The test is strictly greater, so exactly 10000 lines still gets the structured editor.
		if(numberOfLines > MAX_INSTANCE_NUMBER_OF_LINES) {
			Information info = graphic.getInstance().getInformation();
			LOGGER.info(String.format("The instance file (%s on %s) is very large, using plain text editor instead of structured one for the source view", 
					info.getDeployUnitName(),
					info.getFecName()));
			source = new TextEditor();
		}
		else {
			source = new StructuredTextEditor();
		}
		
		try {
			addPage(SOURCE_PAGE_INDEX, source, getEditorInput());
			setPageText(SOURCE_PAGE_INDEX, "Source");
		} catch (PartInitException e) {
			LOGGER.error("Error initializing source editor for instance file", e);
		}		
	}

	@Override
	protected void pageChange(int newPageIndex) {
		// Get document on the text editor
		IDocument doc = source.getDocumentProvider().getDocument(getEditorInput());
		String docText = doc.get();
		
		// Get text document on the graphical editor
		XmlSerializer serializer = new XmlSerializer(graphic.getInstanceSchemaLocation());
		ByteArrayOutputStream os  = new ByteArrayOutputStream();
		serializer.serialize(os, graphic.getInstance());		
		String instanceText = os.toString();
		
		// Synchronize them
		if (!docText.equals(instanceText)) {
			// getActivePage() is still the page being left. Leaving the source page with GUI edits
			// pending overwrites the text with the model. Leaving the GUI page reloads the model
			// from the text.
			if (getActivePage() == SOURCE_PAGE_INDEX && graphic.isDirty()) {				
				doc.set(instanceText);
				source.getDocumentProvider().changed(true);					
			} else if (getActivePage() == GRAPHICAL_PAGE_INDEX) {				
				graphic.setDocument(docText);
				if (source.isDirty()) {
					graphic.setDirtyFlag();
				}
			}
		}
		
		// This must run last so that getActivePage() above still reports the old page.
		super.pageChange(newPageIndex);
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
			
		if (getActivePage() == GRAPHICAL_PAGE_INDEX) {				
			// Reflect the changes in the graphical editor document on the text editor
			IDocument doc = source.getDocumentProvider().getDocument(getEditorInput());
			try {			
				XmlSerializer serializer = new XmlSerializer(graphic.getInstanceSchemaLocation());		
				ByteArrayOutputStream os  = new ByteArrayOutputStream();
				serializer.serialize(os, graphic.getInstance());		
				// Replacing the whole text fires documentChanged while the GUI page is active, so
				// the graphical editor re-reads what was just serialized.
				doc.replace(0, doc.getLength(), os.toString());			
			} catch (BadLocationException e) {
				LOGGER.error("Error saving instance from GUI view", e);
			}
		}
	    // Save both editors
	    source.doSave(monitor);
	    // The source is saved first, so the file holds the text serialized from the GUI.
	    graphic.doSave(monitor);
	    // This fires after both saves so the editor's dirty state is re-read.
	    firePropertyChange(IEditorPart.PROP_DIRTY);
	    
	    //trigger the validation of the FESA instance file after saving it
	 	IFile fesaFile = ((IFileEditorInput) getEditorInput()).getFile();
	 	ValidationJob job = new ValidationJob(Collections.singletonList(fesaFile));
	 	job.schedule();
	}

	@Override
	public void doSaveAs() {
	 // This saves in place with no monitor. isSaveAsAllowed returns false, so Save As is not
	 // normally offered.
	 doSave(null);		
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}
}
