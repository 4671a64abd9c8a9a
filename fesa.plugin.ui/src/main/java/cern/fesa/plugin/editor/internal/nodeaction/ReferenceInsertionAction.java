package cern.fesa.plugin.editor.internal.nodeaction;

import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.DesignClassUtils;
import cern.fesa.plugin.message.ErrorMessage;
import cern.fesa.plugin.message.Messages;
import cern.fesa.plugin.wizard.ReferenceInsertionWizard;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.wst.xml.core.internal.contentmodel.CMElementDeclaration;
import org.eclipse.wst.xml.core.internal.contentmodel.modelquery.ModelQuery;
import org.eclipse.wst.xml.ui.internal.actions.AbstractNodeActionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class, which extends Action, was created to enable the insertion of
 * value-items, into a property, by referencing to a field. When this action is
 * triggered, a wizard (ReferenceInsertionWizard) will pop-up to request the
 * creation, properties, and selections of the items that will be referenced.
 *
 *
 */
public class ReferenceInsertionAction extends AbstractItemAction {

	/**
	 * Logger used in this plugin.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(ReferenceInsertionAction.class);

	/**
	 * Name of this action
	 */
	private static final String INSERT_REFERENCES = "Insert References";

	/**
	 * Property that will receive the value-items
	 */
	private Element propertyElement;

	/**
	 * Main constructor
	 *
	 * @param manager
	 *            the action manager. This is maintained by the super class.
	 * @param elem
	 *            the Element to reference
	 */
	public ReferenceInsertionAction(AbstractNodeActionManager manager, Element elem) {
		super(manager, "Insert References...");
		propertyElement = elem;
	}

	/**
	 * What to show thru the UNDO menu item
	 */
	public String getUndoDescription() {
		return INSERT_REFERENCES;
	}

	/**
	 * Main method, that creates and calls the wizard to get user input
	 */
	@Override
	public void run() {
		if (validateEdit(manager.getModel(), manager.getWorkbenchWindowShell())) {
			manager.beginNodeAction(this);

			ReferenceInsertionWizard referenceInsertionWizard = new ReferenceInsertionWizard(this, propertyElement);
			Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
			WizardDialog wizard = new WizardDialog(shell, referenceInsertionWizard);
			wizard.open();

			manager.endNodeAction(this);
		}
	}

	/**
	 * Method that will be called by ReferenceInsertionWizard after having
	 * generated the list of items to reference.
	 *
	 * @param fieldsToReference
	 *            the fields for which items are created
	 */
	public void insertReferences(List<Element> fieldsToReference) {

		Document document = propertyElement.getOwnerDocument();

		// Preparing required model query resources
		//
		ModelQuery modelQuery = getModelQuery();
		int vc = getValidityChecking(modelQuery);
		CMElementDeclaration declValueItem = getElementDeclaration(modelQuery, propertyElement, "value-item");
		CMElementDeclaration declStateItem = getElementDeclaration(modelQuery, propertyElement, "state-item");

		List<Element> valueItems = new ArrayList<Element>();
		List<Element> stateItems = new ArrayList<Element>();

		for (Element field : fieldsToReference) {

			String refName = field.getAttribute("name");

			Node type = copyType(field);

			// We need to compute the direction.
			DesignClass.Direction direction = computeDirection(field);

			// state-field fields in a GSI-Status-Property become state-items. Every other field
			// becomes a value-item, unless the property already has a value-item of that name;
			// then an error is logged and the field is skipped.
			if (propertyElement.getNodeName().equals("GSI-Status-Property")
			        && field.getLocalName().equals("state-field")) {

				Element stateItem = createItem(document, "state-item", refName, type, direction, refName);
				stateItems.add(stateItem);
			} else {

				if (!DesignClassUtils.containsValueItem(refName, propertyElement)) {
					Element valueItem = createItem(document, "value-item", refName, type, direction, refName);
					valueItems.add(valueItem);
				} else {
					LOGGER.error(Messages.getError(ErrorMessage.VALUE_ITEM_ALREADY_EXIST, refName,
					        propertyElement.getAttribute("name")));
				}

			}

		}

		// Delete the previous state item.
		if (!stateItems.isEmpty()) {
			// Only when new state items exist, the first existing state-item is removed before the
			// new ones go in.
			Node node = propertyElement.getElementsByTagName("state-item").item(0);
			propertyElement.removeChild(node);
		}

		// Inserting items (state and value) into property.
		insertItems(modelQuery, stateItems, declStateItem, vc);
		insertItems(modelQuery, valueItems, declValueItem, vc);

	}

	/**
	 * Inserts all given items at the first position of the property where the
	 * model query allows them. The model query, declaration and validation
	 * checking parameters have already been calculated in the caller method.
	 *
	 * @param modelQuery
	 *            the model query
	 * @param items
	 *            the items to insert
	 * @param decl
	 *            the declaration of the items
	 * @param vc
	 *            validity check
	 */

	public void insertItems(ModelQuery modelQuery, List<Element> items, CMElementDeclaration decl, int vc) {

		if (!items.isEmpty()) {

			// The indexes up to and including the child count are tried, so an empty property
			// takes items too. If none of them allows the declaration, the items are not inserted.
			for (int i = 0; i <= propertyElement.getChildNodes().getLength(); i++) {
				if (modelQuery.canInsert(propertyElement, decl, i, vc)) {
					manager.insertNodesAtIndex(propertyElement, items, i, true);
					break;
				}
			}

		}
	}

	/**
	 * This method computes the direction of the field being referenced.
	 */
	private DesignClass.Direction computeDirection(Element fieldToReference) {

		DesignClass.Direction dir = DesignClass.Direction.INOUT;

		String propertyTag = propertyElement.getTagName();
		String categoryTag = fieldToReference.getParentNode().getNodeName();

		// The OUT rules are checked before command-property. For example, a "configuration" field
		// in a command-property gives OUT, not IN. Any other case stays INOUT.
		if ((propertyTag.equals("acquisition-property") || (categoryTag.equals("acquisition")))
		        || ((propertyTag.equals("GSI-Acquisition-Property") || (categoryTag.equals("configuration"))))
		        || (propertyTag.equals("GSI-Status-Property"))) {

			dir = DesignClass.Direction.OUT;

		} else if (propertyTag.equals("command-property")) {

			dir = DesignClass.Direction.IN;

		}

		return dir;
	}

	public void setPropertyElement(Element propertyElement) {
		this.propertyElement = propertyElement;
	}
}
