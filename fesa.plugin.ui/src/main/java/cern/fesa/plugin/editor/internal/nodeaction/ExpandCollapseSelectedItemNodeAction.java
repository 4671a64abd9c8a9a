/*
 * Toggles the expansion of the first selected item in the active FesaEditor's tree viewer. The
 * constructor reads the item's current state to label the menu entry Expand or Collapse. run reads
 * the state again and either collapses the whole subtree or expands it. Both refresh the viewer
 * and skip the toggle when there is no active editor or the selection is empty.
 */
package cern.fesa.plugin.editor.internal.nodeaction;

import cern.fesa.plugin.editor.FesaEditor;

import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.PlatformUI;
import org.eclipse.wst.xml.ui.internal.actions.AbstractNodeActionManager;

/**
 * Expands or collapse selected fesa edit item node.
 * 
 */
public class ExpandCollapseSelectedItemNodeAction extends BaseAction {

    /**
     * Default label, kept when no editor is active or nothing is selected when the action is
     * built.
     */
    private static final String EXPAND_COLLAPSE_SELECTED_ITEM_ACTION = "Expand/Collapse";
    private static final String EXPAND_SELECTED_ITEM_ACTION = "Expand";
    private static final String COLLAPSE_SELECTED_ITEM_ACTION = "Collapse";

    public ExpandCollapseSelectedItemNodeAction(final AbstractNodeActionManager manager) {
        super(manager, EXPAND_COLLAPSE_SELECTED_ITEM_ACTION);
        final FesaEditor editor = (FesaEditor) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
        if (editor != null) {
            final IStructuredSelection selection = editor.getTableTreeViewer().getStructuredSelection();
            if (!selection.isEmpty()) {
                final Object sel = selection.getFirstElement();
                // The label shows the state at the moment the action is built, not when it runs,
                // which is why run checks the state again.
                if (editor.getTableTreeViewer().getExpandedState(sel)) {
                    super.setText(COLLAPSE_SELECTED_ITEM_ACTION);
                } else {
                    super.setText(EXPAND_SELECTED_ITEM_ACTION);
                }
                editor.getTableTreeViewer().refresh();
            }
        }
    }

    @Override
    public String getUndoDescription() {
        return EXPAND_COLLAPSE_SELECTED_ITEM_ACTION;
    }

    @Override
    public void run() {
        if (validateEdit(manager.getModel(), manager.getWorkbenchWindowShell())) {
            manager.beginNodeAction(this);
            final FesaEditor editor = (FesaEditor) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
            if (editor != null) {
                final IStructuredSelection selection = editor.getTableTreeViewer().getStructuredSelection();
                if (!selection.isEmpty()) {
                    final Object sel = selection.getFirstElement();
                    if (editor.getTableTreeViewer().getExpandedState(sel)) {
                        // ALL_LEVELS makes nested items close as well.
                        editor.getTableTreeViewer().collapseToLevel(sel, AbstractTreeViewer.ALL_LEVELS);
                    } else {
                        // Expansion reaches at most five levels below the selected item.
                        editor.getTableTreeViewer().expandToLevel(sel, 5);
                    }
                    editor.getTableTreeViewer().refresh();
                }
            }
            // Runs even when nothing was toggled, closing the node action opened above.
            manager.endNodeAction(this);
        }
    }

}
