package cern.fesa.plugin.editor;

import cern.fesa.plugin.editor.internal.toolbar.PropertyInsertionAction;
import cern.fesa.utils.service.ServiceLocator;

import org.eclipse.jface.action.ToolBarManager;

/**
 * The editor of class designs (.design): its toolbar also inserts properties.
 */
public class DesignClassEditor extends FesaEditor {

  @Override
  protected void fillToolBar(ToolBarManager toolBar) {
    // the locator sets the configured FESA version from which properties are cycle-bound (a static of the
    // action) when it creates the action's service
    ServiceLocator.getService(PropertyInsertionAction.class);
    toolBar.add(onViewer(new PropertyInsertionAction()));
    super.fillToolBar(toolBar);
  }
}
