package cern.fesa.plugin.editor.internal.nodeaction;

import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.xml.XmlUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.wst.xml.ui.internal.actions.AbstractNodeActionManager;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Action to generate and insert min, max and units value items for value items
 *
 */
public class MinMaxUnitsValueItemInsertionAction extends AbstractItemAction {

	/**
	 * Description constant.
	 */
	private static final String INSERT_CHECK = "Insert Min/Max/Units";

	/**
	 * List of value-items that will be used as source for insertion
	 */
	private final List list;

	/**
	 * Creates Min Max Check action for the given value-item element
	 *
	 * @param manager
	 *            The manager of this action.
	 * @param valueItemElement
	 *            The valueItem that will be used as source for insertion.
	 */
	public MinMaxUnitsValueItemInsertionAction(AbstractNodeActionManager manager, Element valueItemElement) {
		super(manager, INSERT_CHECK);
		this.list = Collections.singletonList(valueItemElement);
	}

	/**
	 * Creates Min Max Check action for the given list of value-item elements
	 *
	 * @param manager
	 *            The action manager of this action.
	 * @param list
	 *            The list of value-items that will be used as source for
	 *            insertion.
	 */
	public MinMaxUnitsValueItemInsertionAction(AbstractNodeActionManager manager, List list) {
		super(manager, INSERT_CHECK);
		this.list = list;
	}

	public String getUndoDescription() {
		return INSERT_CHECK;
	}

	/**
	 * private method to check if an element with given name exists
	 *
	 * @param element
	 *            the element whose descendants are searched
	 * @param childTag
	 *            the tag of the searched elements
	 * @param childName
	 *            the value of the "name" attribute to look for
	 * @return true if a matching element exists
	 */
	private boolean hasChildWithName(Element element, String childTag, String childName) {
		// getElementsByTagName searches all descendants, not only direct children. A missing
		// "name" attribute reads as an empty string, so no null check is needed.
		NodeList childList = element.getElementsByTagName(childTag);
		for (int i = 0; i < childList.getLength(); ++i) {
			Element child = (Element) childList.item(i);
			if (child.getAttribute("name").equals(childName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Main method of the action.
	 */
	@Override
	public void run() {
		// For each value-item, any of min, max and units that is missing is created and inserted
		// directly after the item, in that order.
		if (validateEdit(manager.getModel(), manager.getWorkbenchWindowShell())) {
			manager.beginNodeAction(this);
			Iterator i = list.iterator();
			while (i.hasNext()) {
				Element valueItemElement = (Element) i.next();
				Element parent = (Element) valueItemElement.getParentNode();

				List<Element> toAdd = new ArrayList<Element>();

				Document document = valueItemElement.getOwnerDocument();

				// generate min-value-item and add it to the list
				String valueItemRef = valueItemElement.getAttribute("name");
				// For example, value-item "current" gives "current_min", "current_max" and
				// "current_units". An item whose name already exists under the parent is not
				// created again.
				String itemName = valueItemRef + "_min";

				if (!hasChildWithName(parent, "min-value-item", itemName)) {
					Node type = copyType(valueItemElement);
					Element min = createItem(document, "min-value-item", itemName, type, DesignClass.Direction.OUT);
					
					addValueItemRef(document, min, valueItemRef);
					
					toAdd.add(min);
				}

				// generate max-value-item and add it to the list
				itemName = valueItemRef + "_max";

				if (!hasChildWithName(parent, "max-value-item", itemName)) {
					Node type = copyType(valueItemElement);
					Element max = createItem(document, "max-value-item", itemName, type, DesignClass.Direction.OUT);

					addValueItemRef(document, max, valueItemRef);
					
					toAdd.add(max);
				}

				// generate units-value-item and add it to the list
				itemName = valueItemRef + "_units";
				
				if (!hasChildWithName(parent, "units-value-item", itemName)) {
					// Unlike min and max, units does not copy the source type; it gets a char
					// array type.
					Node type = createArrayType(document, DesignClass.ScalarType.CHAR, 1);
					Element units = createItem(document, "units-value-item", itemName, type, DesignClass.Direction.OUT);

					addValueItemRef(document, units, valueItemRef);
					
					toAdd.add(units);
				}

				// Inserting at the value-item's index + 1 puts the new items right after it,
				// before its next sibling.
				int index = XmlUtils.getNodeIndex(valueItemElement) + 1;
				manager.insertNodesAtIndex(valueItemElement.getParentNode(), toAdd, index, true);
			}
			manager.endNodeAction(this);
		}
	}

	/**
	 * Links the generated item back to its source value-item by name.
	 */
	private void addValueItemRef(Document document, Element checkValueItem, String valueItemRef) {
		Element itemRef = document.createElement("value-item-ref");
		itemRef.setAttribute("value-item-name-ref", valueItemRef);
		checkValueItem.appendChild(itemRef);
    }
}
