/*
 * Creates one property for each selected field element, reading the design from the first node's
 * document and leaving element creation to PropertyInsertionAction. For each field it derives the
 * property name, the get and set action names, the GSI category, a global flag and a multiplexed
 * flag from the field and its ancestors. insertProperty then builds the property and
 * insertReferences links it back to the field. A field whose property name already exists is
 * skipped with an error log, and all insertions share one begin/end node action.
 */
package cern.fesa.plugin.editor.internal.nodeaction;

import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.DesignClassUtils;
import cern.fesa.model.entity.FesaEntityFactory;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.editor.internal.toolbar.PropertyInsertionAction;
import cern.fesa.utils.string.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.wst.xml.ui.internal.actions.AbstractNodeActionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Exposes Fields as Property.
 * 
 */

public class ExposePropertyAction extends AbstractItemAction {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExposePropertyAction.class);

    private static final String EXPOSE_FIELD = "Expose field(s) as property";
    /**
     * Raw list of field Elements; it must hold at least one, since the design is taken from the
     * first one's document.
     */
    private final List nodes;
    private PropertyInsertionAction action;

    public ExposePropertyAction(final AbstractNodeActionManager manager, final List nodes) {
        super(manager, EXPOSE_FIELD);
        this.action = new PropertyInsertionAction(manager);
        this.nodes = nodes;
    }

    @Override
    public String getUndoDescription() {
        return EXPOSE_FIELD;
    }

    @Override
    public void run() {
        super.run();
        if (validateEdit(manager.getModel(), manager.getWorkbenchWindowShell())) {
            manager.beginNodeAction(this);
            try {
                final DesignClass design = (DesignClass) FesaEntityFactory.newFesaEntity(((Node) nodes.get(0)).getOwnerDocument());
                String propertyName;
                String projectName = design.getName();
                // An empty class name stops the whole run before any property is created.
                if (projectName.isEmpty()) {
                    LOGGER.error("Project name could not be determined.");
                } else {
                    final Iterator nodeIterator = nodes.iterator();
                    while (nodeIterator.hasNext()) {
                        // A new list for each field, so every property references only its own
                        // field.
                        final List<Element> fieldsToReference = new ArrayList<Element>();
                        final Element node = (Element) nodeIterator.next();
                        propertyName = node.getAttributes().getNamedItem("name").getNodeValue();
                        final String fieldName = node.getAttributes().getNamedItem("name").getNodeValue();
                        Node multiplexedOrCycleBoundedNode;
                        // Field has a multiplexed attribute
                        if (node.getAttributes().getNamedItem("multiplexed") != null) {
                            multiplexedOrCycleBoundedNode = node.getAttributes().getNamedItem("multiplexed");
                        }
                        // Otherwise its cycle-bound attribute; a field with neither is neither multiplexed nor cycle-bound
                        else {
                            multiplexedOrCycleBoundedNode = node.getAttributes().getNamedItem("cycle-bound");
                        }
                        // A missing attribute, or any value other than true (case ignored), counts
                        // as false.
                        final boolean fieldMultiplexedOrCycleBounded = multiplexedOrCycleBoundedNode != null && Boolean.parseBoolean(multiplexedOrCycleBoundedNode.getNodeValue());
                        fieldsToReference.add(node);
                        // The parent element's tag name gives the field category, which is then
                        // mapped to a GSI property category.
                        String type = node.getParentNode().getNodeName();
                        final String category = DesignClassUtils.getFieldGSIPropertyCategory(DesignClass.FieldCategory.getValue(type)).toString();
                        propertyName = StringUtils.capitalizeFirstLetter(propertyName);
                        final boolean global = isGlobalDeviceData(node);
                        // For example, a capitalized name Voltage gives the actions GetVoltage and
                        // SetVoltage.
                        final String getAction = "Get" + propertyName;
                        final String setAction = "Set" + propertyName;
                        // The duplicate check uses the capitalized name, and the remaining fields
                        // are still processed after a skip.
                        if (design.getPropertyByName(propertyName) == null) {
                            final Element property = action.insertProperty(design, fieldName, global, category, getAction, setAction,
                                    fieldMultiplexedOrCycleBounded);
                            action.insertReferences(property, fieldsToReference);
                        } else {
                            LOGGER.error("Property is already created.");
                        }
                    }
                }
            } catch (FesaException e) {
                // A FesaException ends the loop, and properties already inserted for earlier
                // fields stay; endNodeAction still runs after the catch.
                LOGGER.error("Error adding property", e);
            }
            manager.endNodeAction(this);
        }
    }

    /**
     * The nearest ancestor named device-data or global-data decides: global-data gives true,
     * device-data gives false, and a field under neither also gives false.
     */
    private boolean isGlobalDeviceData(Node child) {
        Node parent = child.getParentNode();
        while (parent != null) {
            if (parent.getNodeName().equals("device-data")) {
                return false;
            } else if (parent.getNodeName().equals("global-data")) {
                return true;
            }
            parent = parent.getParentNode();
        }
        return false;
    }
}
