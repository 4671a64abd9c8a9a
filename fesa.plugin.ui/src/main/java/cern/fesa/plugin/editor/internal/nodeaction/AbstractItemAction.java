package cern.fesa.plugin.editor.internal.nodeaction;

import cern.fesa.control.validation.internal.UnsignedIntegersRule;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;

import org.eclipse.wst.xml.ui.internal.actions.AbstractNodeActionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Exposes methods used by both setting and getting Actions.
 * 
 */
public abstract class AbstractItemAction extends BaseAction {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractItemAction.class);

    /*
     * Create and populate an Item Element.
     * 
     * @param itemTag The element tag indicating the type of Item.
     * 
     * @param name The name.
     * 
     * @param type The results of calls to copyType() and createArrayType().
     * 
     * @param direction The direction.
     */
    protected Element createItem(final Document document, final String itemTag, final String name, final Node type, final DesignClass.Direction direction) {
        // Passing null for fieldRef means no field-ref child is added.
        return createItem(document, itemTag, name, type, direction, null);
    }

    public AbstractItemAction(final AbstractNodeActionManager manager, final String text) {
        super(manager, text);
    }

    /*
     * Create and populate an Item Element.
     * 
     * @param itemTag The element tag indicating the type of Item.
     * 
     * @param name The name.
     * 
     * @param type The results of calls to copyType() and createArrayType().
     * 
     * @param direction The direction.
     * 
     * @param fieldRef The name of a field.
     */
    public Element createItem(final Document document, final String itemTag, final String name, final Node type, final DesignClass.Direction direction,
            final String fieldRef) {

        // The type node goes in before any field-ref child, so the type is always the item's first
        // child.
        final Element item = document.createElement(itemTag);
        item.setAttribute("name", name);
        item.setAttribute("direction", direction.toString());
        item.appendChild(type);
        if (fieldRef != null) {
            Element refE;
            if (itemTag.equals("state-item")) {
                refE = document.createElement("state-field-ref");
            } else {
                refE = document.createElement("data-field-ref");
            }
            refE.setAttribute("field-name-ref", fieldRef);
            item.appendChild(refE);
        }
        return item;
    }

    /*
     * Return the result of copying the specified Element.
     * 
     * @param sourceE The Element which indicates the type of data.
     */
    public Node copyType(final Element sourceE) {
        final NodeList typeI = sourceE.getChildNodes();
        for (int t = 0; t < typeI.getLength(); t++) {
            final Node typeN = typeI.item(t);
            if (typeN instanceof Element) {
                final String tag = ((Element) typeN).getTagName();
                // Only the first child element whose tag ends in "scalar" or contains "array" or
                // "function" is copied. Later matches are ignored, and null is returned when none
                // matches.
                if (tag.endsWith("scalar") || tag.contains("array") || tag.contains("function")) {
                    final String type = ((Element) typeN).getAttribute("type");
                    // The clone is deep and is the node that gets changed, so the source element
                    // keeps its original type.
                    final Node copy = typeN.cloneNode(true);

                    // Unsigned types are replaced by their signed counterpart. If that lookup
                    // throws, a warning is logged and the unsigned type is kept.
                    if (type.startsWith("uint")) {
                        String finalType = type;
                        try {
                            finalType = UnsignedIntegersRule.getSignedType(type);
                        } catch (FesaException e) {
                            LOGGER.warn("Error getting signed type for " + type, e);
                        }
                        ((Element) copy).setAttribute("type", finalType);
                    }
                    return copy;
                }
            }
        }
        return null;
    }

    /*
     * Return a node with an array of the specified type.
     * 
     * @param type The type of array.
     * 
     * @param dim The array dimension.
     */
    public Element createArrayType(final Document document, final DesignClass.ScalarType type, final int dim) {
        // A dim of 4 gives an array element with one dim child whose text is "4".
        final Element type_r = document.createElement("array");
        type_r.setAttribute("type", type.toString());
        final Element dimE = document.createElement("dim");
        dimE.appendChild(document.createTextNode(Integer.toString(dim)));
        type_r.appendChild(dimE);
        return type_r;
    }
}
