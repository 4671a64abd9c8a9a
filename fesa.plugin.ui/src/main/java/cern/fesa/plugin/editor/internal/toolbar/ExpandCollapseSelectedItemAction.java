/*
 * Toolbar action that toggles the first selected tree item: an expanded item is collapsed through
 * all its levels, a collapsed one is expanded five levels deep, and then the viewer is refreshed.
 */
package cern.fesa.plugin.editor.internal.toolbar;

import cern.fesa.plugin.core.UIPreferences;

import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.IStructuredSelection;

public class ExpandCollapseSelectedItemAction extends BaseToolBarAction {

    private static final String EXPAND_COLLAPSE_SELECTED_ITEM = "Expand/Collapse selected item";

    public ExpandCollapseSelectedItemAction() {
        super(EXPAND_COLLAPSE_SELECTED_ITEM);
        setImageDescriptor(UIPreferences.EXPAND_COLLAPSE_SELECTED_ITEM);
    }

    public String getUndoDescription() {
        return EXPAND_COLLAPSE_SELECTED_ITEM;
    }

    @Override
    public void run() {
        super.run();
        if (validateEdit(manager.getModel(), manager.getWorkbenchWindowShell())) {
            manager.beginNodeAction(this);
            IStructuredSelection selection = viewer.getStructuredSelection();
            // With nothing selected the action changes nothing but still closes the node action.
            if (!selection.isEmpty()) {
                Object sel = selection.getFirstElement();
                // Only the first element of a multiple selection is examined and toggled.
                if (viewer.getExpandedState(sel)) {
                    viewer.collapseToLevel(sel, AbstractTreeViewer.ALL_LEVELS);
                } else {
                    viewer.expandToLevel(sel, 5);
                }
                viewer.refresh();
            }
            manager.endNodeAction(this);
        }
    }
}
