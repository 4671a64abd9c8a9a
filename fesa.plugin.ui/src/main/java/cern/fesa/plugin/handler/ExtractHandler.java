/*
 * Opens the extract wizard over the active shell and passes it every FESA file found in the
 * command's selection. When no FESA files are selected, no wizard opens and the handler just
 * returns null.
 */
package cern.fesa.plugin.handler;

import cern.fesa.plugin.wizard.ExtractWizard;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Handler for the extract command.
 * 
 *
 */
public class ExtractHandler extends BaseHandler {
   /**
    * {@inheritDoc}
    */
   public Object execute(final ExecutionEvent event) throws ExecutionException {
      List<IFile> fesaFiles = retrieveFesaFiles(event);
      if (!fesaFiles.isEmpty()) {
         ExtractWizard extractWizard = new ExtractWizard(fesaFiles);
         WizardDialog wizard = new WizardDialog(HandlerUtil.getActiveShell(event), extractWizard);
         wizard.open();
      }
      return null;
   }
}
