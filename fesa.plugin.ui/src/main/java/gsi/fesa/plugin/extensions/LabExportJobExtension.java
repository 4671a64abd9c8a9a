/*
 * After the default single-file export has run, refreshes the directory of an exported
 * instantiation document and logs an info message naming the instance file. Any exception from
 * this step is caught and logged as an error, so a failed refresh never escapes the export hook.
 */
package gsi.fesa.plugin.extensions;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.extensions.DefaultExportJobExtension;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LabExportJobExtension extends DefaultExportJobExtension {
	  private static final Logger LOGGER = LoggerFactory.getLogger(LabExportJobExtension.class);

	
	@Override
	public void afterSingleExport(IFile instanceFile, FesaDocument fesaDocument) {
		// The inherited export handling runs first, so the refresh below comes after it.
		super.afterSingleExport(instanceFile, fesaDocument);
	    try
	      {
	      if (fesaDocument.isInstantiationClass()){
	        File file = fesaDocument.getAbsoluteFile();
	        PluginUtils.refreshDirectory(file);
	        String message = "Instance file " + instanceFile.getName()+ " reloaded due to possible device ID changes introduced by the database.";
	        LOGGER.info(message);      
	      }
	    } catch (Exception e) {
	      LOGGER.error("Something may have gone wrong during refresh: " + e.getMessage() );
	    }	
	}

	
	
	
	
}
