/*
 * Generates a condition header for the project of the file in the active editor. Generation
 * happens only if the project's FESA entity is a design class and
 * LabConditionUtils.checkConditionXML accepts the project's FESA document; when the check fails,
 * an error naming the file is logged instead. Exceptions from the check or from generation are
 * logged, not rethrown.
 */
package gsi.fesa.plugin.handler;

import cern.fesa.control.utils.LabConditionUtils;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.handler.BaseHandler;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.handlers.HandlerUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenerateConditionsHeaderHandler
extends BaseHandler
{
  private static final Logger LOGGER = LoggerFactory.getLogger(GenerateConditionsHeaderHandler.class);
  
@Override
  public Object execute(ExecutionEvent event)
    throws ExecutionException
  {
  
 	// Requires an active editor whose input is a file input, because getIFileFromEditor casts the
 	// input without any check.
 	IFile xmlfile = getIFileFromEditor(event);
  String fileName = xmlfile.getFullPath().toOSString();
  IProject project = xmlfile.getProject();

  FesaEntity entity = PluginUtils.getFesaEntityFromProject(project);
  // Any other entity type, including null, skips generation without a log message.
  if (entity instanceof DesignClass) {
    FesaDocument d = PluginUtils.getFesaDocumentFromProject(project);
    try{
    if (LabConditionUtils.checkConditionXML(d)){
     	LOGGER.info("Generating condition header for " + fileName + ".");
    	LabConditionUtils.generateConditionHeader(d);
    }
  	else{
      LOGGER.error(fileName + " is not a valid condition file or not in the condition database.");
  	}
    }
    catch (Exception e){
    	LOGGER.error(e.getMessage());

    }
    
      
  }
  return null;
  
  }
  
  
  /**
	 * Get the active {@link IFile} in the editor
	 * 
	 * @param event the event
	 * @return the active file in the active editor.
	 */
	private IFile getIFileFromEditor(ExecutionEvent event) {
		final IEditorPart editor = HandlerUtil.getActiveEditor(event);
		final IFileEditorInput input = (IFileEditorInput) editor.getEditorInput();
		return input.getFile();
	}

  
	
 
	
  
}
