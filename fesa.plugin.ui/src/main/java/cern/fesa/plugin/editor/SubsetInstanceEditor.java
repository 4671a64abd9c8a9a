package cern.fesa.plugin.editor;

import cern.fesa.plugin.editor.internal.toolbar.CustomValidationAction;

import org.eclipse.jface.action.ToolBarManager;

/**
 * The editor of instance subsets (.instancesubset): its toolbar also checks configuration fields with temporary
 * validation rules.
 */
public class SubsetInstanceEditor extends FesaEditor {

  @Override
  protected void fillToolBar(ToolBarManager toolBar) {
    toolBar.add(onViewer(new CustomValidationAction()));
    super.fillToolBar(toolBar);
  }
}
