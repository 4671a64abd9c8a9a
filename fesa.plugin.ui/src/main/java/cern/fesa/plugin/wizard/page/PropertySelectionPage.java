/*
 * Lists property names read from a design so the user can pick one or more of them, with an
 * optional checkbox that takes the whole list. The constructor decides which names appear: the
 * one-argument form takes the device-interface properties and allows select-all, while the
 * three-argument form takes setting or acquisition properties together with their GSI variants.
 * createControl then builds the checkbox and a multi-select list from those names, or only a
 * message when there are none. The selection listeners keep page completion in step with whether
 * any item is selected.
 */
package cern.fesa.plugin.wizard.page;

import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * Wizard page for selecting one or more property elements.
 */
public class PropertySelectionPage extends WizardPage implements Listener,
		SelectionListener {

	/**
	 * Checkbox for selecting all properties.
	 */
	private Button allProperties;

	/**
	 * List box property selection.
	 */
	private List propertyListBox;

	/**
	 * Whether it is possible to select all properties.
	 */
	private boolean selectAllProperties;

	/**
	 * Holds the category passed to the three-argument constructor and stays null after the
	 * one-argument constructor; it is only stored and returned, because the listing choice uses
	 * the constructor argument directly.
	 */
	private DesignClass.PropertyCategory propertyCategory;

	/**
	 * Properties contained in the current XML file.
	 */
	private java.util.List<String> properties = new ArrayList<String>();

	/**
	 * Constructor.
	 *
	 * @param design
	 *            The current design.
	 */
	public PropertySelectionPage(final DesignClass design) {
		super(Messages.get(Message.SELECT_PROPERTY_TITLE));
		this.setTitle(Messages.get(Message.SELECT_PROPERTY_TITLE));
		this.setDescription(Messages.get(Message.SELECT_PROPERTY_DESCRIPTION));
		this.setSelectAllProperties(true);
			// If reading the design throws, the list keeps only the names added before the
			// failure, and the page shows the error.
			try {

				java.util.List<Element> elements = design
						.getDeviceInterfacePropertyElements();
				for (Element e : elements) {
					NamedNodeMap m = e.getAttributes();
					if (m.getNamedItem("name") != null) {
						this.properties.add(m.getNamedItem("name").getNodeValue());
					}

				}
			} catch (FesaException e) {
				setErrorMessage(e.getMessage());
			}
	}

	/**
	 * Constructor.
	 *
	 * @param design
	 *            The current design.
	 * @param selectAllProperties
	 *            Whether it is possible to select all properties.
	 * @param propertyType
	 *            The category of the properties to list.
	 */
	public PropertySelectionPage(final DesignClass design,
			final boolean selectAllProperties,
			final DesignClass.PropertyCategory propertyType) {
		super(Messages.get(Message.SELECT_PROPERTY_TITLE));
		this.setPropertyCategory(propertyType);
		this.setSelectAllProperties(selectAllProperties);
		this.setTitle(Messages.get(Message.SELECT_PROPERTY_TITLE));
		this.setDescription(Messages.get(Message.SELECT_PROPERTY_DESCRIPTION));
		try {
			java.util.List<Element> propertyElements = new ArrayList<>();
			// Categories compare by their string form: the two setting categories list plain and
			// GSI setting properties, and every other category lists plain and GSI acquisition
			// properties. Elements without a name attribute are skipped.
			if (propertyType.toString().equals("setting-property") || propertyType.toString().equals("GSI-Setting-Property")) {
				propertyElements = design
						.getSettingPropertyElements();
				propertyElements.addAll(design.getGSISettingPropertyElements());
			} else {
				propertyElements = design
						.getAcquisitionPropertyElements();
				propertyElements.addAll(design.getGSIAcquisitionPropertyElements());
			}
			for (Element e : propertyElements) {
				NamedNodeMap m = e.getAttributes();
				if (m.getNamedItem("name") != null) {
					this.properties.add(m.getNamedItem("name").getNodeValue());
				}

			}
		} catch (FesaException e) {
			setErrorMessage(e.getMessage());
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
		// With no names, neither the checkbox nor the list is created and both fields stay null;
		// the page is still marked complete below.
		if (!properties.isEmpty()) {
			GridLayout layout = new GridLayout(1, false);
			container.setLayout(layout);

			// The checkbox exists only when select-all is allowed, and whether it exists also
			// decides which branch getSelectedProperties takes.
			if (selectAllProperties) {
				allProperties = new Button(container, SWT.CHECK);
				allProperties
						.setText(Messages.get(Message.SELECT_ALL_PROPERTIES));
				GridData dataLayout = new GridData(SWT.CENTER, SWT.CENTER,
						true, true);
				allProperties.setLayoutData(dataLayout);
				allProperties.addListener(SWT.Selection, this);
			}
			String[] propertyarray = new String[properties.size()];
			for (int i = 0; i < properties.size(); i++) {
				propertyarray[i] = properties.get(i);
			}

			propertyListBox = new List(container, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL);
			propertyListBox.addSelectionListener(this);
			propertyListBox.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER,
					true, true));
			propertyListBox.setItems(propertyarray);
			// The first name is preselected so the page starts complete with a non-empty
			// selection.
			propertyListBox.select(0);

		} else {
			setDescription("No properties available.");
		}
		setPageComplete(true);
	}

	/**
	 * Provides access to all selected properties.
	 * 
	 * @return List of selected names.
	 */
	public java.util.List<String> getSelectedProperties() {

		// When the checkbox is absent, either because select-all was not allowed or because no
		// names existed, this returns one empty string rather than the list selection;
		// getSelectedPropertiesByFieldType reads the list directly instead. With the box checked
		// every item is returned, otherwise only the selected items.
		if (allProperties != null) {
			if (allProperties.getSelection()) {

				return Arrays.asList(propertyListBox.getItems());

			} else {
				int[] selIndices = propertyListBox.getSelectionIndices();
				java.util.List<String> selectedProperties = new ArrayList<String>();
				for (int i = 0; i < selIndices.length; i++) {
					selectedProperties.add(propertyListBox.getItem(selIndices[i]));
				}
				return selectedProperties;
			}
		} else {
			return Collections.singletonList("");
		}
	}

	public java.util.List<String> getSelectedPropertiesByFieldType() {

		// Without names no list box was created, and nothing is selected.
		return propertyListBox == null ? Collections.<String>emptyList() : Arrays.asList(propertyListBox.getSelection());
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.swt.widgets.Listener#handleEvent(org.eclipse.swt.widgets.Event)
	 */
	@Override
	public void handleEvent(final Event event) {
		// Checking the box selects every item and locks the list; unchecking unlocks the list but
		// leaves all items selected. This listener is attached only to the checkbox, which is
		// created together with the list, so both fields are set when it fires.
		propertyListBox.selectAll();
		propertyListBox.setEnabled(!allProperties.getSelection());
	}

	@Override
	public void widgetDefaultSelected(final SelectionEvent event) {
		// Completion follows the list: the page is complete when the list has items and at least
		// one is selected, so deselecting every item makes the page incomplete.
		if (propertyListBox.getItemCount() > 0
				&& propertyListBox.getSelectionIndex() != -1) {
			setPageComplete(true);
		} else {
			setPageComplete(false);
		}
	}

	@Override
	public void widgetSelected(final SelectionEvent event) {
		// Single and default (double) selections are handled alike.
		widgetDefaultSelected(event);
	}

	public boolean isSelectAllProperties() {
		return selectAllProperties;
	}

	public void setSelectAllProperties(boolean selectAllProperties) {
		this.selectAllProperties = selectAllProperties;
	}

	public DesignClass.PropertyCategory getPropertyCategory() {
		return propertyCategory;
	}

	public void setPropertyCategory(
			DesignClass.PropertyCategory propertyCategory) {
		this.propertyCategory = propertyCategory;
	}

}
