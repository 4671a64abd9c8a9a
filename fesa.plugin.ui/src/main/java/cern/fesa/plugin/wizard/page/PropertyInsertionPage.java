/*
 * Builds a wizard page where the user names a new property, picks its type from a fixed list, and
 * either accepts derived get/set action names or types custom ones. Every widget event goes
 * through handleEvent, which first passes the event to the superclass and then updates the
 * dependent controls. Name edits refresh the default action names, type changes rewrite or lock
 * fields, and the custom-names checkbox switches the action fields on or off; each path ends with
 * checkPageComplete. Existing property and action names and the class version are read once in the
 * constructor and kept for the page's life, and the getters expose the final choices to the
 * wizard.
 */
package cern.fesa.plugin.wizard.page;

import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.plugin.editor.internal.toolbar.PropertyInsertionAction;
import cern.fesa.plugin.message.ErrorMessage;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.utils.service.ServiceLocator;
import cern.fesa.utils.string.StringUtils;

import java.util.Collections;
import java.util.Set;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Wizard page for inserting property elements into a class editor.
 */
public class PropertyInsertionPage extends AbstractInsertionPage {

	/**
	 * The existing properties within the design/editor.
	 */
	private Set<String> propertyNames;

	/**
	 * The existing action names.
	 */
	private Set<String> actionNames;

	/**
	 * Input for the property name.
	 */
	private Text property;

	/**
	 * Checkbox to check global device
	 */
	private Button GlobalDevice;

	/**
	 * Checkbox to check if cycle bound or not
	 */
	private Button MultiplexedOrCycleBound;

	/**
	 * Combobox for selecting the property type.
	 */
	private Combo type;

	/**
	 * Checkbox for custom action names.
	 */
	private Button customActionNames;

	/**
	 * Input for the get action name.
	 */
	private Text getAction;

	/**
	 * Input for the set action name.
	 */
	private Text setAction;

	/**
	 * FESA Version of the existing Class
	 */
	private Version fesaVerison;

	/**
	 * Constructor.
	 */
	public PropertyInsertionPage(final DesignClass design) {
		super(Messages.get(Message.INSERT_PROPERTY_TITLE));
		this.setTitle(Messages.get(Message.INSERT_PROPERTY_TITLE));
		this.setDescription(Messages.get(Message.INSERT_PROPERTY_DESCRIPTION));

		// fesaVerison is read last, so after any failure it stays null, which the type handler
		// treats as an unknown version; both name sets fall back to empty, so no name then counts
		// as already taken.
		try {
			propertyNames = design.getPropertyNames();
			actionNames = design.getActionNames();
			fesaVerison=design.getFesaVersion();
		} catch (FesaException e) {
			propertyNames = Collections.emptySet();
			actionNames = Collections.emptySet();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.
	 * widgets.Composite)
	 */
	@Override
	public void createControl(final Composite parent) {
		final Composite container = new Composite(parent, SWT.NONE);
		setControl(container);
		GridLayout layout = new GridLayout(1, false);
		container.setLayout(layout);

		// Two groups stack in the one-column container; each uses a two-column grid so labels sit
		// left of their inputs, while the checkboxes span both columns.
		Group GrouProperty = new Group(container, SWT.NONE);
		layout = new GridLayout(2, false);
		GrouProperty.setLayout(layout);
		GridData dataLayout = new GridData(SWT.FILL,
				SWT.TOP, true, false);
		GrouProperty.setLayoutData(dataLayout);
		GrouProperty.setText("Property");

		GlobalDevice = new Button(GrouProperty, SWT.CHECK);
		GlobalDevice.setText("Global");
		dataLayout = new GridData(SWT.FILL,
				SWT.TOP, true, false);
		dataLayout.horizontalSpan = 2;
		GlobalDevice.setLayoutData(dataLayout);

		MultiplexedOrCycleBound = new Button(GrouProperty, SWT.CHECK);
		MultiplexedOrCycleBound.setText("Cycle-Bound");
		dataLayout = new GridData(SWT.FILL,
				SWT.TOP, true, false);
		dataLayout.horizontalSpan = 2;
		MultiplexedOrCycleBound.addListener(SWT.Modify, this);
		MultiplexedOrCycleBound.setLayoutData(dataLayout);

		Label propertyLabel = new Label(GrouProperty, SWT.NONE);
		propertyLabel.setText(Messages.get(Message.PROPERTY_NAME));
		property = new Text(GrouProperty, SWT.BORDER);
		// Validation settings are attached to the widget as keyed data: at most 30 characters, a
		// letter followed by letters, digits or underscores, and the set of names already in the
		// design; "9Power" fails the pattern while "Power_2" passes.
		property.setData("NAME_LABEL", propertyLabel.getText());
		property.setData("NAME_MAX_LENGTH", 30);
		property.setData("NAME_REGEX", "[A-Za-z][A-Za-z0-9_]*");
		property.setData("NAME_EXISTING", propertyNames);
		property.setData(
				"NAME_ERROR",
				Messages.getError(ErrorMessage.NAME_EMPTY,
						propertyLabel.getText()));
		dataLayout = new GridData(SWT.FILL,
				SWT.CENTER, true, false);
		property.setLayoutData(dataLayout);
		property.addListener(SWT.Modify, this);

		Label typeLabel = new Label(GrouProperty, SWT.NONE);
		typeLabel.setText(Messages.get(Message.PROPERTY_TYPE));
		type = new Combo(GrouProperty, SWT.BORDER | SWT.V_SCROLL | SWT.READ_ONLY);
		type.setItems(new String[] { "acquisition-property", "GSI-Acquisition-Property", "command-property",
				"setting-property", "GSI-Setting-Property", "GSI-Status-Property", "alarm-details-property",
				"alarm-event-property" });
		// The Modify listener is attached after select(0), so the initial acquisition-property
		// choice runs no handler; the page opens with the Cycle-Bound label and both action fields
		// empty and disabled.
		type.select(0);
		type.addListener(SWT.Modify, this);

		Group GrouActions = new Group(container, SWT.NONE);
		layout = new GridLayout(2, false);
		GrouActions.setLayout(layout);
		dataLayout = new GridData(SWT.FILL,
				SWT.TOP, true, false);
		GrouActions.setLayoutData(dataLayout);
		GrouActions.setText("Actions");

		customActionNames = new Button(GrouActions, SWT.CHECK);
		customActionNames.setText(Messages.get(Message.CUSTOM_ACTION_NAME));
		customActionNames.addListener(SWT.Selection, this);
		dataLayout = new GridData(SWT.FILL,
				SWT.TOP, true, false);
		dataLayout.horizontalSpan = 2;
		customActionNames.setLayoutData(dataLayout);

		Label getActionLabel = new Label(GrouActions, SWT.NONE);
		getActionLabel.setText(Messages.get(Message.GET_ACTION_NAME));
		getAction = new Text(GrouActions, SWT.BORDER);
		getAction.setData("NAME_LABEL", getActionLabel.getText());
		getAction.setData("NAME_MAX_LENGTH", 64);
		// Action names must start with an uppercase letter, followed by letters, digits,
		// underscores or pairs of colons, up to 64 characters; "Ns::GetPower" matches, while a
		// single colon does not. Both action fields check against the same existing action-name
		// set.
		getAction.setData("NAME_REGEX", "[A-Z]([A-Za-z0-9_]|:{2})*");
		getAction.setData("NAME_EXISTING", actionNames);
		getAction.setData(
				"NAME_ERROR",
				Messages.getError(ErrorMessage.NAME_EMPTY,
						getActionLabel.getText()));
		dataLayout = new GridData(SWT.FILL,
				SWT.CENTER, true, false);
		getAction.setLayoutData(dataLayout);
		getAction.addListener(SWT.Modify, this);

		Label setActionLabel = new Label(GrouActions, SWT.NONE);
		setActionLabel.setText(Messages.get(Message.SET_ACTION_NAME));
		setAction = new Text(GrouActions, SWT.BORDER);
		setAction.setData("NAME_LABEL", setActionLabel.getText());
		setAction.setData("NAME_MAX_LENGTH", 64);
		setAction.setData("NAME_REGEX", "[A-Z]([A-Za-z0-9_]|:{2})*");
		setAction.setData("NAME_EXISTING", actionNames);
		setAction.setData(
				"NAME_ERROR",
				Messages.getError(ErrorMessage.NAME_EMPTY,
						setActionLabel.getText()));
		dataLayout = new GridData(SWT.FILL,
				SWT.CENTER, true, false);
		setAction.setLayoutData(dataLayout);
		setAction.addListener(SWT.Modify, this);

		// This call must come after every widget exists, because it reads the type combo and
		// touches both action fields; it starts the page in default-name mode.
		enableActionNames(false);
		checkPageComplete();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * cern.fesa.plugin.wizard.page.AbstractInsertionPage#getTexts()
	 */
	@Override
	protected Text[] getTexts() {
		// Returns the three name inputs in the order property, get action, set action.
		return new Text[] { property, getAction, setAction };
	}

	@Override
	public IWizardPage getNextPage() {
		// For the two alarm types the page reports no next page, so the wizard cannot advance past
		// it; all other types defer to the superclass.
		IWizardPage page = null;
		if (type.getText().equals("alarm-details-property")
				|| type.getText().equals("alarm-event-property")) {
		} else {
			page = super.getNextPage();
		}
		return page;
	}

	/**
	 * Returns the input property name.
	 * 
	 * @return The property name.
	 */
	public String getPropertyName() {
		return property.getText();
	}

	/**
	 * Returns whether the input is global.
	 */
	public boolean isGlobalDevice() {
		return GlobalDevice.getSelection();
	}

	/**
	 * Returns whether the input is multiplexed or cycle-bound.
	 */
	public boolean isMultiplexedOrCycleBound() {
		return MultiplexedOrCycleBound.getSelection();
	}

	/**
	 * Returns the propertyType.
	 * 
	 * @return The propertyType.
	 */
	public String getPropertyType() {
		return type.getText();
	}

	/**
	 * Returns the get action name.
	 * 
	 * @return The name.
	 */
	public String getGetActionName() {
		return getAction.getText();
	}

	/**
	 * Returns the set action name.
	 * 
	 * @return The name.
	 */
	public String getSetActionName() {
		return setAction.getText();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.swt.widgets.Listener#handleEvent(org.eclipse.swt.widgets.Event)
	 */
	@Override
	public void handleEvent(final Event event) {
		// The superclass sees the event before the dependent controls change. Programmatic setText
		// calls below fire Modify on the edited Text and re-enter this method; such nested events
		// match no branch unless they come from the property field, and they end in
		// checkPageComplete.
		super.handleEvent(event);
		// Name edits drive the default action names only while custom names are off, so renaming
		// never overwrites typed custom names.
		if (event.widget == property && !customActionNames.getSelection()) {
			setDefaultActionNames();
		} else if (event.widget == type) {
			// The custom flag is read before setPropertyType runs; for the fixed-name types, that
			// call clears the checkbox and sets the name, whose Modify event re-enters here and
			// recomputes the defaults.
			setPropertyType(customActionNames.getSelection());

			// The label reads "Cycle-Bound" only for acquisition-property when the class version
			// is unknown or not lower than the version reported by PropertyInsertionAction. Every
			// other case reads "Multiplexed".
			if (getPropertyType().equals("acquisition-property")
					&& !(getPropertyType().equals("acquisition-property") && fesaVerison != null && fesaVerison.lowerThan(ServiceLocator
							.getService(PropertyInsertionAction.class).getFesaVersionCompatibleforCycleBound()))) {
				MultiplexedOrCycleBound.setText("Cycle-Bound");

			} else {
				MultiplexedOrCycleBound.setText("Multiplexed");
			}
		} else if (event.widget == customActionNames) {
			// Turning custom names on empties both fields for fresh input; turning it off restores
			// the names derived from the current property name.
			boolean isCustom = customActionNames.getSelection();
			enableActionNames(isCustom);
			if (isCustom) {
				getAction.setText("");
				setAction.setText("");
			} else {
				setDefaultActionNames();
			}
		}
		checkPageComplete();
	}

	/**
	 * Updates the controls according to the selected property type.
	 * 
	 * @param isCustom
	 *            Whether the action names are custom or not.
	 */
	private void setPropertyType(final boolean isCustom) {
		// Status and alarm types get a fixed property name and locked inputs. Through the nested
		// Modify, GSI-Status-Property sets "Status", which clears both actions;
		// alarm-details-property sets "AlarmDetails", giving AlarmDetailsGetAction and
		// AlarmDetailsSetAction; alarm-event-property sets "Alarm", giving GetAlarm and SetAlarm.
		if (type.getText().equals("GSI-Status-Property")
				|| type.getText().equals("alarm-details-property")
				|| type.getText().equals("alarm-event-property")) {
			disableButtons();
			setPropertyName(type.getText());

		} else {
			// The order of these two calls matters: everything is enabled first and the action
			// fields are narrowed afterwards; swapping the calls would leave both action fields
			// enabled for every type.
			enableDisableButtons(true);
			enableActionNames(isCustom);
		}
	}

	/*
	 * Sets the property name, depending on the property tag
	 */
	private void setPropertyName(final String propertyTag) {

		switch (propertyTag) {
		case "GSI-Status-Property":
			property.setText("Status");
			break;

		case "alarm-details-property":
			property.setText("AlarmDetails");
			break;
		case "alarm-event-property":
			property.setText("Alarm");
			break;
		default:
			break;
		}
	}

	/*
	 * Disables the inputs and clears the checkbox selections.
	 */
	private void disableButtons() {
		// The checkboxes are also cleared, so isGlobalDevice, isMultiplexedOrCycleBound and the
		// custom flag read false for the fixed-name types. The Cycle-Bound checkbox is cleared but
		// not disabled, and the type combo stays usable.
		enableDisableButtons(false);
		GlobalDevice.setSelection(false);
		MultiplexedOrCycleBound.setSelection(false);
		customActionNames.setSelection(false);

	}

	/*
	 * Enables or disables the inputs of the page.
	 */
	private void enableDisableButtons(final boolean enabled) {
		GlobalDevice.setEnabled(enabled);
		customActionNames.setEnabled(enabled);
		getAction.setEnabled(enabled);
		setAction.setEnabled(enabled);
		property.setEnabled(enabled);
	}

	/**
	 * Activates or deactivates the get action and set action.
	 * 
	 * @param isCustom
	 *            Whether the action names are custom or not.
	 */
	private void enableActionNames(final boolean isCustom) {
		// With custom names on, the acquisition, GSI-Acquisition and GSI-Setting types open only
		// the get field, command-property opens only the set field, and every other type opens
		// both. With custom names off, both fields stay disabled because they hold derived values.
		if (isCustom) {
			switch (type.getText()) {
			case "acquisition-property":
				getAction.setEnabled(true);
				setAction.setEnabled(false);
				break;
			case "command-property":
				getAction.setEnabled(false);
				setAction.setEnabled(true);
				break;
			case "GSI-Acquisition-Property":
				getAction.setEnabled(true);
				setAction.setEnabled(false);
				break;
			case "GSI-Setting-Property":
				getAction.setEnabled(true);
				setAction.setEnabled(false);
				break;
			default:
				getAction.setEnabled(true);
				setAction.setEnabled(true);
				break;
			}
		} else {
			getAction.setEnabled(false);
			setAction.setEnabled(false);
		}
	}

	/**
	 * Computes the default action names for the property.
	 */
	private void setDefaultActionNames() {
		// With the name "Power" and acquisition-property, this gives GetPower and SetPower. With
		// GSI-Status-Property or alarm-details-property selected (indices 5 and 6 of the combo
		// list), the suffix form PowerGetAction and PowerSetAction is used instead. An empty name
		// or "Status" clears both fields.
		String propertyName = property.getText();
		propertyName = StringUtils.capitalizeFirstLetter(propertyName);
		if (propertyName.isEmpty() || propertyName.equals("Status")
				|| propertyName.equals("alarm-details-property")
				|| propertyName.equals("alarm-event-property")) {
			getAction.setText("");
			setAction.setText("");
		} else {
			if (type.getSelectionIndex() == 5 || type.getSelectionIndex() == 6) {
				getAction.setText(propertyName + "GetAction");
				setAction.setText(propertyName + "SetAction");
			} else {
				getAction.setText("Get" + propertyName);
				setAction.setText("Set" + propertyName);
			}

		}
	}
}
