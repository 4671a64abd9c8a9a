/*
 * Opens an ExportWizard in a dialog over the active shell for every FESA file taken from the
 * event. No dialog opens when no file is selected. The export runs through the wizard rather than
 * as a job scheduled here.
 */
package gsi.fesa.plugin.handler;

import cern.fesa.plugin.handler.BaseHandler;

import gsi.fesa.plugin.wizard.ExportWizard;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * This handler exports all selected fesa files.
 * 
 */
public class ExportAllHandler extends BaseHandler {

  @Override
  public Object execute(ExecutionEvent event) throws ExecutionException {

    List<IFile> fesaFiles = retrieveFesaFiles(event);
    if (!fesaFiles.isEmpty()) {
      ExportWizard exportWizard = new ExportWizard(fesaFiles);
      WizardDialog wizard = new WizardDialog(HandlerUtil.getActiveShell(event), exportWizard);
      // The wizard dialog blocks on open by default, so execute returns only after it is closed.
      wizard.open();
    }
    return null;
  }

}
