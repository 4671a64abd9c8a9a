/*
 * Provides the vertically scrolling top-level form of the instance editor: it titles the form and
 * splits its body into two equal-width panels. The left panel holds the information section and
 * the right panel the priority-management section, and both are given the same editor so that
 * edits in either mark it dirty. The sections are built once from the constructor, and the getters
 * return them for later use.
 */
package cern.fesa.plugin.editor.instance.ui;

import cern.fesa.model.instance.mutable.MutableInformation;
import cern.fesa.model.instance.mutable.MutableInstantiationUnit;
import cern.fesa.model.instance.mutable.MutablePrioManagement;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;

public class InstantiationUnitForm extends ScrolledForm {

  private MutableInstantiationUnit instance;
  private FormToolkit toolkit;
  private InstanceInfoSection information;
  private InstancePrioSection prio;
  private InstanceGraphicalEditor editor;

  public InstantiationUnitForm(final MutableInstantiationUnit instance,
      final Composite parent,
      final FormToolkit toolkit,
      final InstanceGraphicalEditor editor) {
    // Scroll style is fixed to vertical only; the form is initialized through the editor helper
    // before any field is assigned, since that helper receives only the form and the toolkit.
    super(parent, SWT.V_SCROLL);
    InstanceGraphicalEditor.initializeForm(this, toolkit);
    this.instance = instance;
    this.toolkit = toolkit;
    this.editor = editor;
    // Must run last, because it reads the instance, toolkit and editor fields assigned just above.
    createForm();
  }

  public InstanceInfoSection getInfoSection() {
    return this.information;
  }

  public InstancePrioSection getPrioSection() {
    return this.prio;
  }

  private void createForm() {
    MutableInformation info = instance.getInformation();
    MutablePrioManagement p = instance.getPrioManagement();

    setText(Messages.get(Message.INSTANCE));
    toolkit.decorateFormHeading(getForm());
    Composite comp = getBody();
    // Two unequal columns: one for the left panel and one for the right panel.
    comp.setLayout(new GridLayout(2, false));
    comp.setLayoutData(new GridData(GridData.FILL_BOTH));

    Composite leftComposite = toolkit.createComposite(comp);
    leftComposite.setLayout(new GridLayout());
    leftComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

    information = new InstanceInfoSection(info, leftComposite, toolkit,
        editor);

    Composite rightComposite = toolkit.createComposite(comp);
    rightComposite.setLayout(new GridLayout());
    rightComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

    prio = new InstancePrioSection(p, rightComposite, toolkit, editor);

    // Both panels are passed with a ratio of 0.5, so they are split in half of the body.
    InstanceGraphicalEditor.setGridDataSplitPanels(getBody(),
        leftComposite, rightComposite, 0.5);
  }

}
