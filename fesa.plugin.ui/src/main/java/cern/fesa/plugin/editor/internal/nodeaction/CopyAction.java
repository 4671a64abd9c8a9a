/*
 * Inserts a deep copy of a node as the next sibling of the original, under the same parent, with
 * id attributes stripped from the copy. The insertion runs between beginNodeAction and
 * endNodeAction, and only after validateEdit allows changes to the model.
 */
package cern.fesa.plugin.editor.internal.nodeaction;

import cern.fesa.model.xml.XmlUtils;

import java.util.Collections;

import org.eclipse.wst.xml.ui.internal.actions.AbstractNodeActionManager;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Allows copy of an entire subtree.
 * 
 */

public class CopyAction extends BaseAction {

    private final Node node;
    private static final String COPY = "Copy";

    public CopyAction(final AbstractNodeActionManager manager, final Node node) {
        super(manager, COPY);
        this.node = node;
    }

    @Override
    public String getUndoDescription() {
        return COPY;
    }

    @Override
    public void run() {
        if (validateEdit(manager.getModel(), manager.getWorkbenchWindowShell())) {
            manager.beginNodeAction(this);
            // cloneNode(true) copies the whole subtree, including attributes and text.
            final Node copiedNode = node.cloneNode(true);
            removeIdAttributes(copiedNode);
            final Node parent = node.getParentNode();
            // One past the index that XmlUtils reports for the original, so the copy lands right
            // after it.
            final int index = XmlUtils.getNodeIndex(node) + 1;
            manager.insertNodesAtIndex(parent, Collections.singletonList(copiedNode), index);
            manager.endNodeAction(this);
        }
    }

    /*
     * Remove "id" attributes from the specified Node and all Nodes below it.
     * 
     * @param n The Node to search.
     */
    private void removeIdAttributes(Node n) {
        // Attribute nodes reached from an element's map end up here, and only one named id is
        // removed from its owner element.
        if (n instanceof Attr) {
            final Attr a = (Attr) n;
            if (a.getName().equals("id")) {
                a.getOwnerElement().removeAttributeNode(a);
            }
        } else if (n instanceof Element) {
            final NamedNodeMap map = n.getAttributes();
            for (int i = 0; i < map.getLength(); i++) {
                Node nn = map.item(i);
                removeIdAttributes(nn);
            }
            // Recursion covers child elements at every depth; text and other non-element children
            // match neither branch and are left untouched.
            final NodeList children = n.getChildNodes();
            for (int t = 0; t < children.getLength(); t++) {
                Node nn = children.item(t);
                removeIdAttributes(nn);
            }
        }
    }
}
