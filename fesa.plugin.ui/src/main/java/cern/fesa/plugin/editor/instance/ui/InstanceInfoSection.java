/*
 * Builds a titled form section that shows an instance's general information as label and
 * text-field pairs in a two-column grid, reading every initial value from the shared
 * MutableInformation. The editable fields are each wired to a modify listener that writes the new
 * text straight back into that model object and then calls the editor's setDirtyFlag, so edits
 * reach the model as they are typed rather than on save. The deploy unit name and the version
 * shown last are displayed only and never written back. The whole widget tree is built once, from
 * the constructor.
 */
package cern.fesa.plugin.editor.instance.ui;

import cern.fesa.model.instance.mutable.MutableInformation;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public class InstanceInfoSection {

  /**
   * Model object shared with the rest of the editor; the listeners built below mutate it in place.
   */
  private MutableInformation information;
  private Composite parent;
  private FormToolkit toolkit;
  private Section section;
  private InstanceGraphicalEditor editor;

  public InstanceInfoSection(final MutableInformation information,
      final Composite parent,
      final FormToolkit toolkit,
      final InstanceGraphicalEditor editor) {
    this.information = information;
    this.parent = parent;
    this.toolkit = toolkit;
    this.editor = editor;
    // The section is built eagerly here, so every field above must already be assigned before this
    // call.
    this.section = createSection();
  }

  public Section getSection() {
    return this.section;
  }

  private Section createSection() {
    Section s = toolkit.createSection(parent, Section.TITLE_BAR);
    s.setText(Messages.get(Message.INFORMATION));
    s.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    Composite composite = toolkit.createComposite(s);
    s.setClient(composite);
    composite.setLayout(new GridLayout(2, false));

    toolkit.createLabel(composite, Messages.get(Message.DEPLOY_UNIT_NAME));
    // Read-only and disabled, with no listener, so this value can only be viewed and is never
    // written back.
    final Text fDeployUnitName = new Text(composite,
        SWT.READ_ONLY | SWT.SINGLE | SWT.BORDER);
    fDeployUnitName.setEnabled(false);
    fDeployUnitName.setText(information.getDeployUnitName());
    fDeployUnitName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    
    Label lDeployUnitVersion = new Label(composite, SWT.NONE);
    lDeployUnitVersion.setText(Messages.get(Message.DEPLOY_UNIT_VERSION));
    lDeployUnitVersion.setLayoutData(new GridData());
    final Text fDeployUnitVersion = new Text(composite, SWT.SINGLE | SWT.BORDER);
    fDeployUnitVersion.setText(information.getDeployUnitVersion());
    fDeployUnitVersion.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    // The listener is added only after the initial setText, because setting text fires a modify
    // event and would otherwise mark the editor dirty as soon as it opens.
    fDeployUnitVersion.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent evt) {
        information.setDeployUnitVersion(fDeployUnitVersion.getText());
        editor.setDirtyFlag();
      }
    });
    
    Label lFecName = new Label(composite, SWT.NONE);
    lFecName.setText(Messages.get(Message.FEC_NAME));
    lFecName.setLayoutData(new GridData());
    final Text fFecName = new Text(composite, SWT.SINGLE | SWT.BORDER);
    // The FEC name may be absent in the model; the field is then left empty, and typing into it
    // stores the text, so clearing it stores an empty string rather than null.
    if (information.getFecName() != null) {
      fFecName.setText(information.getFecName());
    }
    fFecName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    fFecName.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent evt) {
        information.setFecName(fFecName.getText());
        editor.setDirtyFlag();
      }
    });
    
    Label lServerName = new Label(composite, SWT.NONE);
    lServerName.setText(Messages.get(Message.SERVER_NAME));
    lServerName.setLayoutData(new GridData());
    final Text fServerName = new Text(composite, SWT.SINGLE | SWT.BORDER);
    fServerName.setText(information.getServerName());
    fServerName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    fServerName.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent evt) {
        information.setServerName(fServerName.getText());
        editor.setDirtyFlag();
      }
    });

    Label lTimestamp = new Label(composite, SWT.NONE);
    lTimestamp.setText(Messages.get(Message.TIMESTAMP));
    lTimestamp.setLayoutData(new GridData());
    final Text fTimestamp = new Text(composite, SWT.SINGLE | SWT.BORDER);
    // Minute precision only: seconds and milliseconds of the stored timestamp are not shown, and a
    // successful parse writes back a value that falls on a whole minute, read in the default time
    // zone.
    final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm"); //$NON-NLS-1$
    String time = dateFormat.format(new Date(information.getTimestamp()));
    fTimestamp.setText(time);
    fTimestamp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    fTimestamp.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent evt) {
        try {
          // Parsing is tried on every keystroke, so while a date is half typed the model keeps its
          // last successfully parsed value.
          long longTimestamp = dateFormat.parse(fTimestamp.getText()).getTime();
          information.setTimestamp(longTimestamp);
        } catch (ParseException e) {
          // when the text is not parsable to a date, state is not modified.
        }
        // This runs after the try block, so the editor is marked dirty whether or not the text
        // parsed.
        editor.setDirtyFlag();
      }
    });

    Label lFesaVersion = new Label(composite, SWT.NONE);
    lFesaVersion.setText(Messages.get(Message.FESA_VERSION));
    lFesaVersion.setLayoutData(new GridData());
    Text fFesaVersion = new Text(composite, SWT.READ_ONLY | SWT.SINGLE | SWT.BORDER);
    fFesaVersion.setEnabled(false);
    fFesaVersion.setText(information.getFesaVersion());
    fFesaVersion.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    return s;
  }

}
