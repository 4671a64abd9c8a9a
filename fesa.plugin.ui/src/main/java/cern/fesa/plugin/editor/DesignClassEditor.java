package cern.fesa.plugin.editor;

import cern.fesa.control.configuration.LabParameters;
import cern.fesa.plugin.editor.internal.toolbar.PropertyInsertionAction;
import cern.fesa.utils.service.ServiceLocator;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMDocument;
import org.eclipse.wst.xml.core.internal.provisional.format.FormatProcessorXML;

/**
 * The editor of class designs (.design): its toolbar also inserts properties; it formats the design on saving
 * when the FESA preference asks for it.
 */
@SuppressWarnings("restriction")
public class DesignClassEditor extends FesaEditor {

  @Override
  protected void fillToolBar(ToolBarManager toolBar) {
    // the locator sets the configured FESA version from which properties are cycle-bound (a static of the
    // action) when it creates the action's service
    ServiceLocator.getService(PropertyInsertionAction.class);
    toolBar.add(onViewer(new PropertyInsertionAction()));
    super.fillToolBar(toolBar);
  }

  @Override
  public void doSave(IProgressMonitor monitor) {
    if (LabParameters.FORMAT_DESIGN_DOCUMENTS_ON_SAVE) {
      new FormatProcessorXML().formatModel(((IDOMDocument) getTableTreeViewer().getInput()).getModel());
    }
    super.doSave(monitor);
  }
}
