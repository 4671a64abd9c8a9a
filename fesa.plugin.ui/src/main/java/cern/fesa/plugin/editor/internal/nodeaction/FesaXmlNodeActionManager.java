package cern.fesa.plugin.editor.internal.nodeaction;

import cern.fesa.control.validation.internal.MinMaxValueItemRule;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.plugin.config.PluginConfigManager;
import cern.fesa.utils.service.ServiceLocator;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;
import org.eclipse.wst.xml.core.internal.contentmodel.CMNode;
import org.eclipse.wst.xml.core.internal.contentmodel.modelquery.ModelQuery;
import org.eclipse.wst.xml.ui.internal.actions.AbstractNodeActionManager;
import org.eclipse.wst.xml.ui.internal.contentoutline.XMLNodeActionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class makes the connection between the content outline's context menu
 * items and the actions that should be associated to them.
 *
 */
@SuppressWarnings("restriction")
public class FesaXmlNodeActionManager extends XMLNodeActionManager {

	/**
	 * Logger
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(FesaXmlNodeActionManager.class);

	/**
	 * Both flags are read once, when the class loads, so later changes to the plugin configuration
	 * are not seen by menus built afterwards.
	 */
	private static boolean enableInsertFieldAction = ServiceLocator
	        .getService(PluginConfigManager.class).isEnableInsertFieldAction();

	private static boolean enableExposeFieldAction = ServiceLocator
	        .getService(PluginConfigManager.class).isEnableExposeFieldAction();


	public FesaXmlNodeActionManager(IStructuredModel model, Viewer viewer) {
		super(model, viewer);
	}

	/**
	 * Method triggered when opening the context menu. Here we can plugin
	 * personal actions into the menu.
	 *
	 * @param menu
	 *            the menu manager to add actions to
	 * @param selection
	 *            the current selection
	 */
	@Override
	public void contributeActions(IMenuManager menu, List selection) {

		// contribute xml actions from the AbstractNodeActionManager
		super.contributeActions(menu, selection);

		// The "Remove" menu item is taken out here and added back at the end
		// of the context menu.
		IContributionItem removeMenuItem = null;
		// The "Remove" item is moved so that it always ends up last, after the FESA actions and
		// the "additions" separator. Only the first DeleteAction item is moved.
		try {
			for (IContributionItem menuItem : menu.getItems()) {
				if ((menuItem instanceof ActionContributionItem)
				        && ((ActionContributionItem) menuItem).getAction() instanceof AbstractNodeActionManager.DeleteAction) {
					// saving this menu item to use later
					removeMenuItem = menu.remove(menuItem);
					break;
				}
			}
		} catch (Exception e) {
			// On failure the menu keeps the super class's order and removeMenuItem stays null, so
			// nothing is added twice.
			LOGGER.debug("Error trying to find \"Remove\" menu item", e);
			// remove menu item not found. Not critical in that case.
		}

		// inclusion: child nodes; validity: strict in edit mode 2, none otherwise
		int ic = ModelQuery.INCLUDE_CHILD_NODES;
		// In edit mode 2 the model query checks strictly; in any other mode vc is 0 and no
		// validity checking is asked for.
		int vc = (modelQuery.getEditMode() == ModelQuery.EDIT_MODE_CONSTRAINED_STRICT)
		        ? ModelQuery.VALIDITY_STRICT
		        : ModelQuery.VALIDITY_NONE;

		List implicitlySelectedNodeList = null;
		if (selection.size() > 0) {
			implicitlySelectedNodeList = getSelectedNodes(selection, true);

			contributeCommentAction(menu, implicitlySelectedNodeList, ic, vc);

			contributeMinMaxValueItemInsertionAction(menu, implicitlySelectedNodeList, ic, vc);

			// These actions read only element 0 of the selection, so they are offered only for a
			// single node.
			if (selection.size() == 1) {
				contributeDuplicateAction(menu, implicitlySelectedNodeList, ic, vc);

				contributeReferenceInsertionAction(menu, implicitlySelectedNodeList, ic, vc);

				contributeActionRenameAction(menu, implicitlySelectedNodeList, ic, vc);
			}

			// Offered for any non-empty selection; it adds nothing unless every selected node is a
			// "field" element.
			contributeFieldPropertyAction(menu, implicitlySelectedNodeList, ic, vc);

			contributeActionExpandSelectedItemAction(menu);

			// This gives the standard "additions" group a place above the re-added "Remove" item.
			Separator sep = new Separator("additions");
			sep.setVisible(true);
			menu.add(sep);
		}

		// Runs even when the selection is empty, so "Remove" is put back in every case.
		try {
			// add back the "Remove" menu item.
			if (removeMenuItem != null) {
				menu.add(removeMenuItem);
			}
		} catch (Exception e) {
			LOGGER.debug("Error trying to add \"Remove\" menu item", e);
			// Not critical in that case.
		}
	}

	/**
	 * Contribute Comment/Uncomment actions.
	 *
	 * @param menu
	 *            the menu manager to add actions to
	 * @param selectedNodeList
	 *            the current selection
	 * @param ic
	 *            model inclusion constraint. This is used by the model query.
	 * @param vc
	 *            validity check. This is used by the model query.
	 */
	protected void contributeCommentAction(IMenuManager menu, List selectedNodeList, int ic, int vc) {
		// can comment selected nodes?
		boolean canComment = modelQuery.canRemove(selectedNodeList, vc);
		// Both flags start from canRemove and are only cleared in the loop. Comment needs every
		// node to be an element, and uncomment needs every node to be a comment. For example,
		// [element, comment] clears both.
		boolean canUnComment = canComment;
		if (canComment) {
			Iterator i = selectedNodeList.iterator();
			while (i.hasNext()) {
				Node n = (Node) i.next();
				switch (n.getNodeType()) {
				case Node.COMMENT_NODE:
					canComment = false;
					break;
				case Node.ELEMENT_NODE:
					canUnComment = false;
					break;
				default:
					canComment = false;
					canUnComment = false;
					break;
				}
			}
		}

		// When neither flag holds, the action gets an empty list and createCommentAction disables
		// it.
		List resultList = canComment || canUnComment ? selectedNodeList : Collections.EMPTY_LIST;
		contributeAction(menu, createCommentAction(resultList, canComment));
	}

	/**
	 * Contribute duplicate actions.
	 *
	 * @param menu
	 *            the menu manager to add actions to
	 * @param selectedNodeList
	 *            the current selection
	 * @param ic
	 *            model inclusion constraint. This is used by the model query.
	 * @param vc
	 *            validity check. This is used by the model query.
	 */
	protected void contributeDuplicateAction(IMenuManager menu, List selectedNodeList, int ic, int vc) {
		Node selectedNode = (Node) selectedNodeList.get(0);
		Node parent = selectedNode.getParentNode();
		// can duplicate?
		boolean canDuplicate = false;
		// A parent that is not an element, such as the document itself, blocks duplication, so the
		// root element is never duplicated.
		if (selectedNode instanceof Element && parent instanceof Element) {
			CMNode cmNode = modelQuery.getCMNode(selectedNode);
			if (cmNode != null) {
				// The check is for inserting one more node of the same declaration right after the
				// selected one. For example, a node at index 3 is checked at index 4.
				canDuplicate = modelQuery.canInsert((Element) parent, cmNode, XmlUtils.getNodeIndex(selectedNode) + 1,
				        vc);
			}
		}
		// A null node makes createDuplicateAction return a disabled action.
		contributeAction(menu, createDuplicateAction(canDuplicate ? selectedNode : null));
	}

	/**
	 * Contribute Insert References action, if appropriate.
	 *
	 * @param menu
	 *            the menu manager to add actions to
	 * @param selectedNodeList
	 *            the current selection
	 * @param ic
	 *            model inclusion constraint. This is used by the model query.
	 * @param vc
	 *            validity check. This is used by the model query.
	 */
	protected void contributeReferenceInsertionAction(IMenuManager menu, List selectedNodeList, int ic, int vc) {
		// Can this action be triggered
		Node selectedNode = (Node) selectedNodeList.get(0);

		if (selectedNode instanceof Element) {

			Element selectedElement = (Element) selectedNode;

			// String.matches must match the whole tag, case-sensitive, so the tag has to end in
			// lowercase "-property", for example "setting-property".
			if (selectedElement.getTagName().matches(".*-property")) {
				contributeAction(menu, new ReferenceInsertionAction(this, selectedElement));
			}
		}
	}

	/**
	 * Contribute Insert Min, Max, Units value items action, if appropriate.
	 *
	 * @param menu
	 *            the menu manager to add actions to
	 * @param selectedNodeList
	 *            the current selection
	 * @param ic
	 *            model inclusion constraint. This is used by the model query.
	 * @param vc
	 *            validity check. This is used by the model query.
	 */
	protected void contributeMinMaxValueItemInsertionAction(IMenuManager menu, List selectedNodeList, int ic, int vc) {
		
		// Stays true only if every selected node is a scalar numeric value-item whose parent is a
		// setting-property or GSI-Setting-Property. Any other node clears it.
		boolean canContribute = true;
		Iterator i = selectedNodeList.iterator();
		while (i.hasNext()) {
			Node n = (Node) i.next();
			if (n instanceof Element) {
				Element selectedElement = (Element) n;

				// select only value-items
				if (selectedElement.getTagName().equals("value-item")) {

					// check if parent is a setting property
					Element propertyElement = (Element) selectedElement.getParentNode();
					if (propertyElement.getTagName().equals("setting-property")
			                || propertyElement.getTagName().equals("GSI-Setting-Property")) {

						// only scalar numeric value-items are allowed
						if (MinMaxValueItemRule.isScalarNumeric(selectedElement)) {
							// This skips the canContribute = false that follows; every node not
							// matched here falls through to it.
							continue;
						}
					}
				}

			}
			// At least one value item was not allowed ...
			canContribute = false;
		}

		if (canContribute) {
			contributeAction(menu, new MinMaxUnitsValueItemInsertionAction(this, selectedNodeList));
		}
    }

	/**
	 * Contribute Action Rename, if appropriate
	 *
	 * @param menu
	 *            the menu manager to add actions to
	 * @param selectedNodeList
	 *            the current selection
	 * @param ic
	 *            model inclusion constraint. This is used by the model query.
	 * @param vc
	 *            validity check. This is used by the model query.
	 */
	protected void contributeActionRenameAction(IMenuManager menu, List selectedNodeList, int ic, int vc) {
		Node selectedNode = (Node) selectedNodeList.get(0);
		Element selectedElement = null;
		if (selectedNode instanceof Element) {
			selectedElement = (Element) selectedNode;
		} else if (selectedNode instanceof Attr) {
			// When an attribute is selected, its owner element is checked instead.
			selectedElement = ((Attr) selectedNode).getOwnerElement();
		}

		// The pattern accepts exactly get-server-action, set-server-action, rt-action and
		// abstract-rt-action.
		if (selectedElement != null && selectedElement.getTagName().matches("((get|set)-server|(abstract-)?rt)-action")) {
			contributeAction(menu, new ActionRenameAction(this, selectedElement));
		}
	}

	/**
	 * Contribute Insertion and exposing for Fields and Fields Properties
	 *
	 * @param menu
	 *            the menu manager to add actions to
	 * @param selectedNodeList
	 *            the current selection
	 * @param ic
	 *            model inclusion constraint. This is used by the model query.
	 * @param vc
	 *            validity check. This is used by the model query.
	 */
	protected void contributeFieldPropertyAction(IMenuManager menu, List selectedNodeList, int ic, int vc) {
		boolean selectedFieldNodes = false;
		// Any attribute, any non-element node, or any element other than "field" ends the loop
		// with false. An empty list also leaves it false.
		for (Iterator i = selectedNodeList.iterator(); i.hasNext();) {
			Node selectedNode = (Node) i.next();
			Element selectedElement = null;

			if (selectedNode instanceof Element) {
				selectedElement = (Element) selectedNode;
			} else if (selectedNode instanceof Attr) {
				selectedFieldNodes = false;
				break;
			}

			if (selectedElement == null || !selectedElement.getTagName().equals("field")) {
				selectedFieldNodes = false;
				break;
			}

			selectedFieldNodes = true;
		}
		if (selectedFieldNodes) {
			if (enableInsertFieldAction) {
				contributeAction(menu, createFieldInsertionAction(selectedNodeList));
			}
			if (enableExposeFieldAction) {
				contributeAction(menu, createExposePropertyAction(selectedNodeList));
			}

		}
	}

	/**
	 * Contribute ExpandCollapseSelectedItemAction.
	 *
	 * @param menu
	 *            the menu manager to add actions to
	 */
	protected void contributeActionExpandSelectedItemAction(IMenuManager menu) {
		contributeAction(menu, new ExpandCollapseSelectedItemNodeAction(this));
	}

	/**
	 * Creates a toggle comment action for the given node
	 *
	 * @param selection
	 *            List of nodes that will have the comment action performed on
	 * @param toggle
	 *            if true: generate new comment, otherwise: remove comment
	 *
	 * @return a comment action for the given node
	 */
	protected Action createCommentAction(List selection, boolean toggle) {
		ToggleCommentAction commentAction = new ToggleCommentAction(this, selection, toggle);
		// An empty list, which comes from a mixed or non-removable selection, disables the action.
		commentAction.setEnabled(selection.size() > 0);
		return commentAction;
	}

	/**
	 * Creates a duplicate action for the given node.
	 *
	 * @param node
	 *            If not <code>null</code> this node will be the source of the
	 *            duplication.
	 * @return a duplicate action for the given node
	 */
	protected Action createDuplicateAction(Node node) {
		DuplicateAction duplicateAction = new DuplicateAction(this, node);
		duplicateAction.setEnabled(node != null);
		return duplicateAction;
	}

	/**
	 * Creates an ExposePropertyAction for the given list of selected nodes.
	 *
	 * @param selectedNodeList
	 *            The list of selected nodes that will be exposed.
	 * @return an ExposePropertyAction for the given node
	 */
	protected Action createExposePropertyAction(List selectedNodeList) {
		ExposePropertyAction exposePropertyAction = new ExposePropertyAction(this, selectedNodeList);
		exposePropertyAction.setEnabled(true);
		return exposePropertyAction;
	}

	/**
	 * Creates an FieldInsertionAction for the given list of fields.
	 *
	 * @param selectedNodeList
	 *            The list of selected fields that will be inserted into the
	 *            property.
	 * @return an FieldInsertionAction for the given node
	 */

	protected Action createFieldInsertionAction(List selectedNodeList) {
		FieldInsertionAction fieldInsertionAction = new FieldInsertionAction(this, selectedNodeList);
		fieldInsertionAction.setEnabled(true);
		return fieldInsertionAction;
	}

}
