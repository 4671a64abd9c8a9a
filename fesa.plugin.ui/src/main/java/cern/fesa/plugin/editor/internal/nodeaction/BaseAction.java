package cern.fesa.plugin.editor.internal.nodeaction;

import cern.fesa.model.xml.XmlUtils;

import java.util.Collections;
import java.util.List;

import org.eclipse.wst.xml.core.internal.contentmodel.CMElementDeclaration;
import org.eclipse.wst.xml.core.internal.contentmodel.modelquery.ModelQuery;
import org.eclipse.wst.xml.core.internal.modelquery.ModelQueryUtil;
import org.eclipse.wst.xml.ui.internal.actions.AbstractNodeActionManager;
import org.eclipse.wst.xml.ui.internal.actions.NodeAction;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base class for the actions. Holds common methods.
 * 
 */
public abstract class BaseAction extends NodeAction {
    protected AbstractNodeActionManager manager;

    public BaseAction(final AbstractNodeActionManager manager, final String text) {
        this.manager = manager;
        setText(text);
    }

    public void setManager(final AbstractNodeActionManager manager) {
        this.manager = manager;
    }

    /*
     * Return the active ModelQuery to use for creating the specified Elements.
     */
    protected ModelQuery getModelQuery() {
        return ModelQueryUtil.getModelQuery(manager.getModel());
    }

    /*
     * Return the validity checking constant for the specified ModelQuery.
     * 
     * @param modelQuery The ModelQuery.
     */
    protected int getValidityChecking(final ModelQuery modelQuery) {
        final int editMode = modelQuery.getEditMode();
        // Only edit mode 2 is passed through; every other mode gives 0.
        return editMode == ModelQuery.EDIT_MODE_CONSTRAINED_STRICT ? ModelQuery.VALIDITY_STRICT : ModelQuery.VALIDITY_NONE;
    }

    /*
     * Return the result of a search for the Element declaration.
     * 
     * @param modelQuery The ModelQuery to use.
     * 
     * @param parent The parent Element.
     * 
     * @param elementName The name of the element whose declaration is to be returned.
     */
    protected CMElementDeclaration getElementDeclaration(final ModelQuery modelQuery, final Element parent, final String elementName) {
        CMElementDeclaration decl;

        // find the declaration for the given tag
        decl = modelQuery.getCMElementDeclaration(parent);
        @SuppressWarnings("unchecked")
        final List<?> modelQueryElements = modelQuery.getAvailableContent(parent, decl, ModelQuery.INCLUDE_CHILD_NODES);
        for (final Object cmnode : modelQueryElements) {
            if (cmnode instanceof CMElementDeclaration) {
                decl = (CMElementDeclaration) cmnode;

                if (decl.getNodeName().equals(elementName)) {
                    return decl;
                }
            }
        }
        return null;
    }

    /*
     * Return a new Element created using the specified ModelQuery.
     *
     * @param parent The parent for the new Element.
     */
    protected Element createCompleteElement(final Element parent, final String name) {
        final ModelQuery modelQuery = getModelQuery();
        final int vc = getValidityChecking(modelQuery);
        final CMElementDeclaration ed = getElementDeclaration(modelQuery, parent, name);

        if (ed != null) {
            int parentIndex = -1;
            // The loop runs up to and including the child count, so appending after the last child
            // is also tried. The last index that allows insertion wins, which puts the element as
            // late as allowed.
            for (int i = 0; i <= parent.getChildNodes().getLength(); i++) {
                if (modelQuery.canInsert(parent, ed, i, vc)) {
                    parentIndex = i;
                }
            }
            if (parentIndex != -1) {
                manager.insert(parent, ed, parentIndex);
            }
        }
        // The result is looked up by name whether or not an insert happened. It can be an existing
        // child with the same name, or null if nothing was inserted.
        return XmlUtils.getLastChildElement(parent, name);
    }

    /*
     * Return the first Element below the parent with the specified element name, creating one if none exists.
     *
     * @param parent The parent to support.
     *
     * @param elementName The name of the Element to return.
     */
    protected Element getOrCreateChildElement(final Element parent, final String elementName) {
        Element x = null;
        // getElementsByTagName searches all descendants in document order, so the element found
        // may sit deeper than a direct child.
        final NodeList n = parent.getElementsByTagName(elementName);
        if (n.getLength() > 0) {
            x = (Element) n.item(0);
        } else {
            // The desired Element doesn't exist. Create one and put it in the right spot.
            final ModelQuery modelQuery = getModelQuery();
            final int vc = getValidityChecking(modelQuery);
            final CMElementDeclaration ed = getElementDeclaration(modelQuery, parent, elementName);
            // Unlike createCompleteElement, this takes the first allowed index and inserts a bare
            // element. If no index allows it, x stays null.
            for (int i = 0; i <= parent.getChildNodes().getLength(); i++) {
                if (modelQuery.canInsert(parent, ed, i, vc)) {
                    x = parent.getOwnerDocument().createElement(elementName);
                    manager.insertNodesAtIndex(parent, Collections.singletonList(x), i, true);
                    break;
                }
            }
        }
        return x;
    }

    /*
     * Remove the specified element
     */
    protected void removeElement(final Element elem) {
        // A null element is ignored.
        if (elem != null) {
            XmlUtils.removeNode(elem);
        }
    }

    /*
     * Return a child Element of the parent with the specified element name and a name attribute matching 'nameAttribute'.
     *
     * @param parent The parent to support.
     *
     * @param elementName The name of the child Element whose name is to be compare with nameAttribute.
     *
     * @param nameAttribute The value in the name attribute of interest.
     */
    protected Element getOrCreateChildElement(final Element parent, final String elementName, final String nameAttribute) {

        Element x = null;

        final NodeList n = parent.getElementsByTagName(elementName);

        if (n.getLength() > 0) {
            for (int i = 0; i < n.getLength(); i++) {
                if (n.item(i) instanceof Element) {
                    final Node compareNode = n.item(i);
                    if (compareNode.hasAttributes()) {
                        final NamedNodeMap attr = compareNode.getAttributes();
                        final Node an = attr.getNamedItem("name");

                        // Matches on the value of the "name" attribute only.
                        if (an.getNodeValue().equals(nameAttribute)) {
                            x = (Element) n.item(i);
                            return x;
                        }
                    }
                }
            }
        }
        // The desired Element doesn't exist. Create one and put it in the right spot.
        final ModelQuery modelQuery = getModelQuery();
        final int vc = getValidityChecking(modelQuery);
        final CMElementDeclaration ed = getElementDeclaration(modelQuery, parent, elementName);
        for (int i = 0; i <= parent.getChildNodes().getLength(); i++) {
            if (modelQuery.canInsert(parent, ed, i, vc)) {
                x = parent.getOwnerDocument().createElement(elementName);
                manager.insertNodesAtIndex(parent, Collections.singletonList(x), i, true);
                break;
            }
        }
        return x;
    }
}
