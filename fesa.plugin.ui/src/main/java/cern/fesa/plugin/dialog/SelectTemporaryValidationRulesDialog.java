package cern.fesa.plugin.dialog;

import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.exception.FesaException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wst.xml.core.internal.document.ElementImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * SelectTemporaryValidationRulesDialog displays a dialog in which a configuration field
 * of the device instances and a validation rule are selected. The selected rule is then
 * applied to the values of that field and the resulting messages are collected.
 */

public class SelectTemporaryValidationRulesDialog extends Dialog {

	private static final Logger LOGGER = LoggerFactory.getLogger(SelectTemporaryValidationRulesDialog.class);

	// design
	private InstantiationClass design;

	// The combo where the configuration field is selected
	private Combo configurationFieldSelection;
	/**
	 * Filled in the constructor. It stays empty when there are no device instances or the lookup
	 * throws FesaException.
	 */
	private List<String> configurationElementNames = null;

	// The combo where the validation rules are selected
	private Combo validationRules;

	// return messages
	List<FesaDocumentError> messages = new ArrayList<FesaDocumentError>();

	// constants
	private String VALIDATION_RULE = "Validation rule:";
	private String CONFIGURATION_FIELD = "Configuration field:";
	private String VALIDATION_RULE_1 = "Values must be different";
	private String VALIDATION_RULE_2 = "Values must be the same";
	private String XPATH_DEVICE_INSTANCE = "//instantiation-unit/classes/*/device-instance";
	private String XPATH_CONFIG_FIELDS = XPATH_DEVICE_INSTANCE + "[@name=\"";
	private String XPATH_CONFIGURATION_END = "\"]/configuration/*";
	/**
	 * Followed by a field name, e.g. "delay", this selects that field in every device instance.
	 */
	private String XPATH_CONFIGURATION = XPATH_DEVICE_INSTANCE + "/configuration/";
	private String TITLE_GROUP = "Temporary validation rules";
	private String TITLE_DIALOG = "Validate configuration fields";


	/**
	 * Constructor to create a dialog box to select a configuration field and a
	 * validation rule.
	 * 
	 * @param parentShell
	 * @param design
	 */

	public SelectTemporaryValidationRulesDialog(Shell parentShell, InstantiationClass design) {
		super(parentShell);
		this.design = design;
		// the dialog title
		parentShell.setText(TITLE_DIALOG);

		List<Element> configurationElements = null;
		configurationElementNames = new ArrayList<String>();
		try {
			List<Element> instances = design.getDeviceInstanceElements("");
			if (!instances.isEmpty()) {
				// Only the first instance's fields are offered. Fields present only in other
				// instances never appear in the combo.
				String firstInstanceName = instances.get(0).getAttribute("name");
				configurationElements = design.getElements(XPATH_CONFIG_FIELDS + firstInstanceName
						+ XPATH_CONFIGURATION_END);
				if (configurationElements != null) {
					for (Element element : configurationElements) {
						String name = element.getNodeName();
						configurationElementNames.add(name);
					}
				}
				else {
					return;
				}
			}
		} catch (FesaException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Creates the standard contents in the dialog.
	 * 
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent) {

		// create a composite with standard margins and spacing
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout layout = new GridLayout(1, false);
		container.setLayout(layout);

		// create a Group containing combo boxes to select configuration field and
		// validation rule
		Group rules = new Group(container, SWT.SHADOW_ETCHED_IN);
		rules.setText(TITLE_GROUP);

		// set the layout for the group box
		GridLayout fl = new GridLayout();
		fl.marginHeight = 10;
		fl.marginWidth = 20;
		rules.setLayout(fl);
		rules.setLayoutData(new GridData(SWT.LEFT, SWT.LEFT, true, true));

		// Items keep list order, so a combo index equals the list index.
		String[] configurationFieldItems = new String[configurationElementNames.size()];
		configurationFieldItems = configurationElementNames.toArray(configurationFieldItems);

		// label for combo box to select configuration field
		Label configurationFieldSelectionLabel = new Label(rules, SWT.READ_ONLY);
		configurationFieldSelectionLabel.setText(CONFIGURATION_FIELD);

		// combo box to select configuration field
		configurationFieldSelection = new Combo(rules, SWT.READ_ONLY);
		configurationFieldSelection.setText(CONFIGURATION_FIELD);

		// set the configuration field items
		configurationFieldSelection.setItems(configurationFieldItems);

		// set the layout for the combo box
		configurationFieldSelection.setLayoutData(new GridData(SWT.LEFT, SWT.LEFT, true, true));
		configurationFieldSelection.pack();

		// label for combo box to select a validation rule
		Label validationRulesLabel = new Label(rules, SWT.READ_ONLY);
		validationRulesLabel.setText(VALIDATION_RULE);

		// combo box to select a validation rule
		validationRules = new Combo(rules, SWT.READ_ONLY);
		validationRules.setText(VALIDATION_RULE);

		// array containing validation rules
		String[] vRules = new String[2];
		// Array order defines ruleId. Index 0 maps to case 0 (different) and index 1 to case 1
		// (same) in executeTemporaryValidationRule.
		vRules[0] = VALIDATION_RULE_1;
		vRules[1] = VALIDATION_RULE_2;

		// set validation rules
		validationRules.setItems(vRules);

		// set the layout for the combo box
		validationRules.setLayoutData(new GridData(SWT.RIGHT, SWT.RIGHT, true, true));
		validationRules.pack();

		// pack and return the group
		rules.pack();

		return container;
	}


	/**
	 * okPressed() performs the selected validation rule and stores the resulting messages
	 */
	protected void okPressed() {

		// -1 when no field is selected. No validation runs then, and the dialog still closes.
		int selectedConfigurationFieldIndex = configurationFieldSelection.getSelectionIndex();
		// make sure that the user has selected a configuration field
		if (selectedConfigurationFieldIndex > -1) {

			String configFieldElement = configurationFieldSelection.getItem(selectedConfigurationFieldIndex);

			// get the id of selected validation rule
			int ruleId = validationRules.getSelectionIndex();

			try {
				// ruleId is -1 when no rule is selected. The switch then matches no case and adds
				// no message.
				messages = executeTemporaryValidationRule(design, configFieldElement, ruleId);

			} catch (Exception e) {
				// On failure the dialog still closes, and messages keeps whatever it held before.
				LOGGER.error(e.getMessage());
			}

		}
		// close
		super.close();
	}

	/**
	 * executeTemporaryValidationRule() applies the selected validation rule to the values
	 * of the named configuration field of all device instances
	 * 
	 * @param design
	 *            (the instantiation design)
	 * @param name
	 *            (name of the configuration field)
	 * @param ruleId
	 *            (id of the validation rule)
	 * @return the collected messages
	 */


	public List<FesaDocumentError> executeTemporaryValidationRule(InstantiationClass design, String name, int ruleId) {

		try {

			List<Element> namedConfigurationElements = null;
			List<String> configurationElementValues = new ArrayList<String>();

			try {

				// get all the elements of the instantiated classes configuration tree
				// that have specified name
				namedConfigurationElements = design.getElements(XPATH_CONFIGURATION + name);

				if (namedConfigurationElements != null) {

					// map that stores number of same values
					Map<String, Integer> counter = new HashMap<String, Integer>();

					for (Element element : namedConfigurationElements) {

						// check if element has child nodes
						if (element.hasChildNodes()) {

							// get all child nodes (elements)
							NodeList nl = element.getChildNodes();
							for (int i = 0; i < nl.getLength(); i++) {
								Node n = nl.item(i);

								// Only element children are considered; text and comment nodes are
								// skipped.
								if (n instanceof ElementImpl) {
									// check if the child node is 'value' node
									if (n.getNodeName().equals("value")) {

										String v = n.getTextContent();
										configurationElementValues.add(v);


										// Counts occurrences per distinct value. Values "1", "1",
										// "2" give {"1"=2, "2"=1}.
										if (!counter.containsKey(v)) {
											counter.put(v, 1);
										} else {
											Integer count = counter.get(v);
											counter.put(v, count + 1);
										}
									}
								}
							}
						}

						// check if element has value attribute e.g. type=BIT
						else if (element.hasAttribute("value")) {


							String v = element.getAttribute("value");
							configurationElementValues.add(v);

							// fill the map with values and counters
							if (!counter.containsKey(v)) {
								counter.put(v, 1);
							} else {
								Integer count = counter.get(v);
								counter.put(v, count + 1);
							}
						}
					}

					// With no values found, no message is added and messages is returned
					// unchanged.
					if (!counter.isEmpty()) {

						for (Map.Entry<String, Integer> entry : counter.entrySet()) {

							switch (ruleId) {
							// values must be different
								case 0:

									// Rule 0: fewer distinct values than values (a value occurring
									// more than once) is a warning, whichever entry comes first.
									if (counter.size() < configurationElementValues.size()) {
										addMessage(FesaDocumentError.ErrorLevel.WARNING,
												"Device instances contain the same values for configuration field '"
														+ name + "'.");
									} else {
										addMessage(
												FesaDocumentError.ErrorLevel.INFO,
												"Device instances are configured as expected (configuration field '"
														+ name + "' checked for differences).");
									}
									break;
								// values must be the same
								case 1:

									// Rule 1: more than one distinct value is a warning, whichever
									// entry comes first. {"5"=3} gives INFO.
									if (counter.size() > 1) {
										addMessage(FesaDocumentError.ErrorLevel.WARNING,
												"Device instances contain different values for configuration field '"
														+ name + "'.");
									} else {
										addMessage(
												FesaDocumentError.ErrorLevel.INFO,
												"Device instances are configured as expected (configuration field '"
														+ name + "' checked for equality).");
									}
									break;
							}
						}
					}
				}
			} catch (FesaException e) {
				LOGGER.error(e.getMessage());
			}

		} catch (Exception e) {
			// Runtime failures are logged too, and messages is still returned.
			LOGGER.error("Could not apply temporary validation rule for configuration fields: " + e.getMessage());
		}
		return messages;

	}

	/**
	 * Add message to the list
	 * 
	 * @param level
	 * @param message
	 */
	private void addMessage(FesaDocumentError.ErrorLevel level, String message) {
		// Only the first message is stored. Later calls do nothing while the list is non-empty,
		// and the list persists across calls on the same dialog.
		if (messages.isEmpty()) {
			messages.add(new FesaDocumentError(level, message));
		}
	}

	/**
	 * Returns list of messages
	 * 
	 * @return
	 */
	public List<FesaDocumentError> getMessages() {
		return messages;
	}

	/**
	 * Updates the shells title
	 * 
	 * @param shell
	 */
	@Override
	protected void configureShell(Shell shell) {

		super.configureShell(shell);
		// the dialog title
		shell.setText(TITLE_DIALOG);
	}

	/**
	 * Overrides the default size of the dialog
	 * 
	 * @return initial size
	 */
	protected Point getInitialSize() {

		// Fixed initial size of 300 by 250, in place of the size computed from the contents.
		return new Point(300, 250);
	}

}
