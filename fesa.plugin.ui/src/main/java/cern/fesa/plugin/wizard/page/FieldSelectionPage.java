package cern.fesa.plugin.wizard.page;

import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.DesignClassUtils;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Wizard page for selecting the fields a property refers to.
 */
public class FieldSelectionPage extends WizardPage {

  private final boolean selectionRequired;
  private List<Element> fields = new ArrayList<Element>();
  private org.eclipse.swt.widgets.List fieldList;

  /**
   * @param selectionRequired whether the page is complete only with a field selected
   */
  public FieldSelectionPage(boolean selectionRequired) {
    super(Messages.get(Message.SELECT_FIELDS_TITLE));
    setTitle(Messages.get(Message.SELECT_FIELDS_TITLE));
    setDescription(Messages.get(Message.SELECT_FIELDS_DESCRIPTION));
    this.selectionRequired = selectionRequired;
    setPageComplete(!selectionRequired);
  }

  /**
   * @param design a class design
   * @param global whether the property is one of the global interface
   * @param setting whether the property is one of the setting category
   * @return the fields such a property shows: the device (or global) fields whose property category
   *         ({@link DesignClassUtils#getFieldPropertyCategory}) is the property's
   * @throws FesaException when the design cannot be read
   */
  public static List<Element> fittingFields(DesignClass design, boolean global, boolean setting)
      throws FesaException {
    List<Element> fields = new ArrayList<Element>();
    String data = global ? "global-data" : "device-data";
    for (Node node : design.getNodes("/equipment-model/data/" + data + "/*/*")) {
      DesignClass.PropertyCategory category = DesignClassUtils.getFieldPropertyCategory(
          DesignClass.FieldCategory.getValue(node.getParentNode().getNodeName()));
      if ((category == DesignClass.PropertyCategory.SETTING) == setting) {
        fields.add((Element) node);
      }
    }
    return fields;
  }

  @Override
  public void createControl(Composite parent) {
    Composite container = new Composite(parent, SWT.NONE);
    container.setLayout(new GridLayout());
    setControl(container);
    fieldList = new org.eclipse.swt.widgets.List(container, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL);
    fieldList.setLayoutData(new GridData(GridData.FILL_BOTH));
    fieldList.addListener(SWT.Selection,
        event -> setPageComplete(!selectionRequired || fieldList.getSelectionCount() > 0));
    showFields();
  }

  /**
   * @param fields the fields to offer
   */
  public void setFields(List<Element> fields) {
    this.fields = fields;
    if (fieldList != null) {
      showFields();
    }
  }

  /**
   * @return the selected fields
   */
  public List<Element> getSelectedFields() {
    List<Element> selected = new ArrayList<Element>();
    if (fieldList != null) {
      for (int index : fieldList.getSelectionIndices()) {
        selected.add(fields.get(index));
      }
    }
    return selected;
  }

  private void showFields() {
    fieldList.removeAll();
    for (Element field : fields) {
      fieldList.add(field.getAttribute("name") + " (" + field.getParentNode().getNodeName() + ")");
    }
    setPageComplete(!selectionRequired);
  }
}
