package cern.fesa.plugin.handler;

import cern.fesa.plugin.wizard.ExportWizard;

import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Opens the wizard that exports the selected FESA files to the database of a chosen environment.
 */
public class ExportWizardHandler extends BaseHandler {

  /**
   * Opens the wizard on the selected FESA files; with none selected, nothing opens.
   */
  @Override
  public Object execute(ExecutionEvent event) throws ExecutionException {
    List<IFile> fesaFiles = retrieveFesaFiles(event);
    if (!fesaFiles.isEmpty()) {
      new WizardDialog(HandlerUtil.getActiveShell(event), new ExportWizard(fesaFiles)).open();
    }
    return null;
  }
}
