/*
 * Reads the "name" attribute of each device-interface property element of the given design when
 * the page is constructed, then shows those names in a multi-select list topped by a select-all
 * checkbox. The constructor fills the shared properties list, createControl builds the widgets
 * from it only when it is non-empty, and the listener methods keep the list and the page-complete
 * flag in step with the user's clicks. The wizard reads the outcome through getSelectedProperties.
 */
package gsi.fesa.plugin.wizard.page;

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
 * Wizard page for selecting the device interface properties of a design.
 */
public class PropertySelectionPage extends WizardPage implements Listener, SelectionListener {
	private Button allProperties;
    private List propertyListBox;
    /**
     * Names in document order; elements without a name attribute are skipped, so a position here
     * need not match the element's position in the design.
     */
    private java.util.List<String> properties;

    public PropertySelectionPage(DesignClass design) {
        super(Messages.get(Message.SELECT_PROPERTY_TITLE));
        this.properties = new ArrayList<String>();
        setTitle(Messages.get(Message.SELECT_PROPERTY_TITLE));
        setDescription(Messages.get(Message.SELECT_PROPERTY_DESCRIPTION));
        try {
            java.util.List<Element> elements = design.getDeviceInterfacePropertyElements();
            for (Element element : elements) {
                NamedNodeMap attributes = element.getAttributes();
                if (attributes.getNamedItem("name") != null) {
                    properties.add(attributes.getNamedItem("name").getNodeValue());
                }
            }
        } catch (FesaException e) {
            // Properties stay empty if they cannot be read
        }
    }

    public void createControl(Composite parent) {
        Composite container = new Composite(parent, SWT.NULL);
        setControl(container);

        // With no properties no widgets are created, so allProperties and propertyListBox stay
        // null; getSelectedProperties tests allProperties for exactly that case.
        if (!properties.isEmpty()) {
            GridLayout layout = new GridLayout(1, false);
            container.setLayout(layout);

            allProperties = new Button(container, SWT.CHECK);
            allProperties.setText(Messages.get(Message.SELECT_ALL_PROPERTIES));
            GridData dataLayout = new GridData(SWT.CENTER, SWT.CENTER, true, true);
            allProperties.setLayoutData(dataLayout);

            // setItems takes a String array, so the list contents are copied into one in the same
            // order.
            String[] propertyarray = new String[properties.size()];
            for (int i = 0; i < properties.size(); i++) {
                propertyarray[i] = properties.get(i);
            }

            propertyListBox = new List(container, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
            propertyListBox.addSelectionListener(this);
            propertyListBox.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
            propertyListBox.setItems(propertyarray);
            // The page opens with the first name selected, e.g. items [A, B] start with A
            // highlighted, so the selection is never empty at first.
            propertyListBox.select(0);

            // Added after the list exists, because handleEvent works on propertyListBox.
            allProperties.addListener(SWT.Selection, this);
        } else {
            setDescription("No Properties available.");
        }
        // Complete in both branches; only a later list selection with nothing chosen can clear it.
        setPageComplete(true);
    }

    public java.util.List<String> getSelectedProperties() {
        if (allProperties != null) {
            // A ticked checkbox returns every item in list order, regardless of what is
            // highlighted.
            if (allProperties.getSelection()) {
                return Arrays.asList(propertyListBox.getItems());
            } else {
                // Otherwise the selected indices are mapped back to their text, e.g. indices [0,
                // 2] of [A, B, C] give [A, C].
                int[] selIndices = propertyListBox.getSelectionIndices();
                java.util.List<String> selectedProperties = new ArrayList<String>();
                for (int i = 0; i < selIndices.length; i++) {
                    selectedProperties.add(propertyListBox.getItem(selIndices[i]));
                }
                return selectedProperties;
            }
        } else {
            // Reached only when no properties existed and no widgets were built.
            return Collections.singletonList("");
        }
    }

    /**
     * Registered only on the checkbox. Every item is selected whichever way the box was toggled,
     * and the list is disabled while the box is ticked; unticking re-enables it with all items
     * still selected.
     */
    public void handleEvent(Event event) {
        propertyListBox.selectAll();
        propertyListBox.setEnabled(!allProperties.getSelection());
    }

    public void widgetDefaultSelected(SelectionEvent event) {
        // Incomplete when the list has no items or nothing is selected, which getSelectionIndex
        // reports as -1.
        if (propertyListBox.getItemCount() < 1 || propertyListBox.getSelectionIndex() == -1) {
            setPageComplete(false);
        } else {
            setPageComplete(true);
        }
    }

    public void widgetSelected(SelectionEvent event) {
        widgetDefaultSelected(event);
    }

}
