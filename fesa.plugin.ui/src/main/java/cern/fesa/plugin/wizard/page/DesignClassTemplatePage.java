package cern.fesa.plugin.wizard.page;

import cern.fesa.control.configuration.LabParameters;
import cern.fesa.control.validation.Validator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.plugin.message.ErrorMessage;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * Lets the user start a new class from the library's default design or from an existing .design
 * file, which must be valid unless the expert preference allows invalid templates, and choose whether
 * the deploy-unit project &lt;class&gt;_DU is created with it.
 */
public class DesignClassTemplatePage extends WizardPage implements Listener {

  private static final Validator VALIDATOR = new Validator();

  private Button defaultTemplateButton;
  private Button existingTemplateButton;
  private Text templatePath;
  private Button browseButton;
  private Button deployUnitButton;

  /**
   * Constructor.
   */
  public DesignClassTemplatePage() {
    super(Messages.get(Message.CLASS_TEMPLATE_TITLE));
    setTitle(Messages.get(Message.CLASS_TEMPLATE_TITLE));
    setDescription(Messages.get(Message.CLASS_TEMPLATE_DESCRIPTION));
  }

  @Override
  public void createControl(Composite parent) {
    Composite container = new Composite(parent, SWT.NONE);
    container.setLayout(new GridLayout(2, false));
    setControl(container);

    defaultTemplateButton = new Button(container, SWT.RADIO);
    defaultTemplateButton.setText(Messages.get(Message.DEFAULT_CLASS_TEMPLATE));
    defaultTemplateButton.setLayoutData(spanningBothColumns());
    defaultTemplateButton.setSelection(true);
    defaultTemplateButton.addListener(SWT.Selection, this);

    existingTemplateButton = new Button(container, SWT.RADIO);
    existingTemplateButton.setText(Messages.get(Message.EXISTING_CLASS_TEMPLATE));
    existingTemplateButton.setLayoutData(spanningBothColumns());
    existingTemplateButton.addListener(SWT.Selection, this);

    templatePath = new Text(container, SWT.BORDER);
    templatePath.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    templatePath.setEnabled(false);
    templatePath.addListener(SWT.Modify, this);

    browseButton = new Button(container, SWT.PUSH);
    browseButton.setText(Messages.get(Message.BROWSE));
    browseButton.setEnabled(false);
    browseButton.addListener(SWT.Selection, this);

    deployUnitButton = new Button(container, SWT.CHECK);
    deployUnitButton.setText(Messages.get(Message.CREATE_DEPLOY_UNIT_PROJECT));
    deployUnitButton.setLayoutData(spanningBothColumns());
  }

  private static GridData spanningBothColumns() {
    GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
    data.horizontalSpan = 2;
    return data;
  }

  @Override
  public void handleEvent(Event event) {
    if (event.widget == browseButton) {
      FileDialog dialog = new FileDialog(getShell());
      dialog.setFilterExtensions(new String[] {"*.design"});
      String path = dialog.open();
      if (path != null) {
        templatePath.setText(path);
      }
      return;
    }
    boolean existing = existingTemplateButton.getSelection();
    templatePath.setEnabled(existing);
    browseButton.setEnabled(existing);
    String error = existing ? checkTemplate(new FesaDocument(templatePath.getText().trim())) : null;
    setErrorMessage(error);
    setPageComplete(error == null);
  }

  /** The error of an existing design chosen as template, null when it can be used */
  private static String checkTemplate(FesaDocument template) {
    if (!template.isFile()) {
      return Messages.getError(ErrorMessage.INVALID_PATH, template.getAbsolutePath());
    }
    if (!template.isDesignClass()
        || !LabParameters.ALLOW_INVALID_CLASS_TEMPLATES && Validator.containsError(VALIDATOR.validate(template, false))) {
      return Messages.getError(ErrorMessage.INVALID_CLASS_TEMPLATE, template.getAbsolutePath());
    }
    return null;
  }

  /**
   * @param fesaVersion the FESA version of the new class
   * @return the chosen existing design, null for the library's default design
   * @throws FesaException when the chosen design cannot be read or is for a newer FESA version
   */
  public FesaDocument getTemplate(Version fesaVersion) throws FesaException {
    if (defaultTemplateButton.getSelection()) {
      return null;
    }
    FesaDocument template = new FesaDocument(templatePath.getText().trim());
    Version templateVersion = template.<DesignClass>read().getFesaVersion();
    if (fesaVersion.lowerThan(templateVersion)) {
      throw new FesaException(Messages.getError(ErrorMessage.TEMPLATE_VERSION_NEWER, template.getName(),
          templateVersion, fesaVersion));
    }
    return template;
  }

  /**
   * @return true to create the deploy-unit project &lt;class&gt;_DU with the class
   */
  public boolean getAutomaticDUCreation() {
    return deployUnitButton.getSelection();
  }
}
