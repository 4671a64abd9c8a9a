/*
 * Base for toolbar actions that have no node-action manager until they run: run casts the viewer
 * input to an IDOMDocument and installs a new FesaXmlNodeActionManager over its model and the
 * viewer.
 */
package cern.fesa.plugin.editor.internal.toolbar;

import cern.fesa.plugin.editor.internal.nodeaction.BaseAction;
import cern.fesa.plugin.editor.internal.nodeaction.FesaXmlNodeActionManager;

import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMDocument;
import org.eclipse.wst.xml.ui.internal.actions.AbstractNodeActionManager;

public abstract class BaseToolBarAction extends BaseAction {

    protected AbstractTreeViewer viewer;

    public BaseToolBarAction(String title) {
        super(null, title);
    }

    public BaseToolBarAction(AbstractNodeActionManager manager, String title) {
        super(manager, title);
    }

    public void setViewer(AbstractTreeViewer viewer) {
        this.viewer = viewer;
    }

    /**
     * setViewer must be called before this; subclasses call super.run() before they use manager.
     */
    public void run() {
    	IDOMDocument domDocument = (IDOMDocument) viewer.getInput(); 
        this.setManager(new FesaXmlNodeActionManager(domDocument.getModel(), viewer));
    }
}
