/*
 * Lets the user insert the selected field elements into a property through a wizard. run first
 * checks that the model may be edited, then brackets its work in the manager's beginNodeAction and
 * endNodeAction calls. It builds a design entity from the first field's owner document and
 * requires every selected field to map to the same property category. Only then does it open a
 * FieldInsertionWizard, handing it a ReferenceInsertionAction created without a property element.
 */
package cern.fesa.plugin.editor.internal.nodeaction;

import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.DesignClassUtils;
import cern.fesa.model.entity.FesaEntityFactory;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.wizard.FieldInsertionWizard;

import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.wst.xml.ui.internal.actions.AbstractNodeActionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

public class FieldInsertionAction extends AbstractItemAction {

	/**
	 * Logger
	 */
	private static final Logger LOGGER = LoggerFactory
			.getLogger(ExposePropertyAction.class);
	/**
	 * Description constant.
	 */
	private static final String INSERT_FIELD = "Insert field(s) in property";
	/**
	 * Attribute containing fields to be inserted to property.
	 */
	private List fieldNodes;

	/**
	 * Constructor.
	 * 
	 * @param manager
	 *            node action manager
	 * @param fieldNodes
	 *            list of fields nodes to be inserted to property
	 */

	public FieldInsertionAction(AbstractNodeActionManager manager,
			List fieldNodes) {
		super(manager, INSERT_FIELD);
		this.fieldNodes = fieldNodes;
	}

	public String getUndoDescription() {
		return INSERT_FIELD;
	}

	@Override
	public void run() {
		super.run();

		// If the edit is refused, nothing runs and no node action is started.
		if (validateEdit(manager.getModel(), manager.getWorkbenchWindowShell())) {

			manager.beginNodeAction(this);
			try {
				// The first node must exist; the list comes from contributeFieldPropertyAction,
				// which offers this action only when every selected node is a field element.
				DesignClass design = (DesignClass) FesaEntityFactory
						.newFesaEntity(((Node) fieldNodes.get(0)).getOwnerDocument());
				
				// An error dialog is shown when the selected fields belong to different property
				// categories, and no wizard opens.
				if (!selectedSameFieldCategory(design)) {
					String message = "Please select fields of same category. ";
					MessageDialog.openConfirm(Display.getDefault()
							.getActiveShell(), "Error", message);
				} else if (design != null) {

					ReferenceInsertionAction referenceInsertionAction = new ReferenceInsertionAction(
							manager, null);

					FieldInsertionWizard fieldInsertionWizard = new FieldInsertionWizard(
							referenceInsertionAction, fieldNodes, design);
					Shell shell = PlatformUI.getWorkbench()
							.getActiveWorkbenchWindow().getShell();
					WizardDialog wizard = new WizardDialog(shell,
							fieldInsertionWizard);
					wizard.open();
				}
			} catch (FesaException e) {
				LOGGER.error("Could not complete the field insertion action.",
						e);
			}
			// This is also reached after a FesaException has been logged.
			manager.endNodeAction(this);
		}
	}
	
	/**
	 * Maps each field's parent tag to a FieldCategory, then to a PropertyCategory, and compares
	 * the result with the first field's. The first field is compared with itself. Fields under two
	 * different parent categories still pass if both map to one property category.
	 */
	public boolean selectedSameFieldCategory(DesignClass design) throws FesaException {
		DesignClass.FieldCategory fieldCategory = DesignClass.FieldCategory
				.getValue(((Node) fieldNodes.get(0))
						.getParentNode().getNodeName());
		DesignClass.PropertyCategory propertyCategory = DesignClassUtils
				.getFieldPropertyCategory(fieldCategory);
		for (Iterator iterator = fieldNodes.iterator(); iterator.hasNext();) {
			Object e = iterator.next();
			if (!propertyCategory
					.equals(DesignClassUtils.getFieldPropertyCategory(DesignClass.FieldCategory
							.getValue(((Node) e)
									.getParentNode().getNodeName())))) {
				return false;
			}
		}
		
		return true;
	}

}
