/*
 * Duplicates a node in place: a deep copy with its id attributes stripped is inserted as the next
 * sibling of the original, inside one node action and once validateEdit allows the edit. Two
 * helpers strip newline, carriage return and tab characters from the text of status label and
 * severity elements.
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

public class DuplicateAction extends BaseAction {

    private final Node node;
    private static final String DUPLICATE = "Duplicate";
    /**
     * Tag names of the long text elements that removeCarriageReturnsOfLongTextContentNodes
     * flattens.
     */
    private static final String DS_LABELS_TAG = "detailedStatus_labels";
    private static final String DS_SEVERITY_TAG = "detailedStatus_severity";
    private static final String MS_LABELS_TAG = "moduleStatus_labels";

    public DuplicateAction(final AbstractNodeActionManager manager, final Node node) {
        super(manager, DUPLICATE);
        this.node = node;
    }

    @Override
    public String getUndoDescription() {
        return DUPLICATE;
    }

    @Override
    public void run() {
        if (validateEdit(manager.getModel(), manager.getWorkbenchWindowShell())) {
            manager.beginNodeAction(this);
            // The clone is deep, and all changes go to the copy while the original stays as it is.
            final Node copiedNode = node.cloneNode(true);
            removeIdAttributes(copiedNode);
            final Node parent = node.getParentNode();
            // Index one past the original, so the duplicate appears directly below it.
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
        // Attributes reached from an element's map are handled here; only an attribute named id is
        // removed from its owner.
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

            final NodeList children = n.getChildNodes();
            for (int t = 0; t < children.getLength(); t++) {
                Node nn = children.item(t);
                removeIdAttributes(nn);
            }
        }
    }

    /*
     * Remove newline, carriage return and tab characters from the text content of the first status labels or severity Node found
     * below the specified Node.
     * 
     * @param n The Node to search.
     */
    private void removeCarriageReturnsOfLongTextContentNodes(final Node n) {
        // Walks elements depth first. In each child list the first matching child is flattened and
        // its later siblings are skipped, while children that don't match are searched
        // recursively.
        if (n instanceof Element) {
            final NodeList children = n.getChildNodes();
            for (int t = 0; t < children.getLength(); t++) {
                final Node nn = children.item(t);
                if (nn.getNodeName().equals(DS_LABELS_TAG) || nn.getNodeName().equals(DS_SEVERITY_TAG)
                        || nn.getNodeName().equals(MS_LABELS_TAG)) {
                    System.out.println(nn.getNodeName() + ": " + nn.getTextContent());
                    final String formattedTextContent = removeFormattingCharacters(nn.getTextContent());
                    System.out.println(formattedTextContent);
                    // setTextContent replaces all children of the matched element with a single
                    // text node holding the flattened string.
                    nn.setTextContent(formattedTextContent);
                    break;
                } else {
                    removeCarriageReturnsOfLongTextContentNodes(nn);
                }
            }
        }
    }

    /*
     * Return the specified string without newline, carriage return and tab characters.
     */
    private static String removeFormattingCharacters(final String toBeEscaped) {
        // Example: "OK\n\tWarning\r\n" becomes "OKWarning"; spaces are kept, an empty string gives
        // an empty string, and a null input throws NullPointerException.
        final StringBuffer escapedBuffer = new StringBuffer();

        for (int t = 0; t < toBeEscaped.length(); t++) {
            if (toBeEscaped.charAt(t) != '\n' && toBeEscaped.charAt(t) != '\r' && toBeEscaped.charAt(t) != '\t') {
                escapedBuffer.append(toBeEscaped.charAt(t));
            }
        }

        return escapedBuffer.toString();
    }
}
