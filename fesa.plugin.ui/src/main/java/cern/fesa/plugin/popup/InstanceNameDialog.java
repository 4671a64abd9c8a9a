package cern.fesa.plugin.popup;

import java.io.File;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Asks for the name of a new instance of a FEC, showing the file it becomes. OK is enabled for a name that is
 * not empty and holds no path separator.
 */
public class InstanceNameDialog extends Dialog {

  private final String fecFolderPath;
  private final String fecName;
  private String name;
  private Text nameText;
  private Label pathLabel;

  /**
   * Opened on the UI thread, over its active shell.
   * @param initialName the name proposed
   * @param fecFolderPath the FEC folder, ending with a separator
   * @param fecName the FEC
   */
  public InstanceNameDialog(String initialName, String fecFolderPath, String fecName) {
    super(Display.getCurrent().getActiveShell());
    this.name = initialName;
    this.fecFolderPath = fecFolderPath;
    this.fecName = fecName;
  }

  /**
   * @return the name chosen, without the .instance extension
   */
  public String getName() {
    return name;
  }

  @Override
  protected void configureShell(Shell shell) {
    super.configureShell(shell);
    shell.setText("Instance name for FEC " + fecName);
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    Composite area = (Composite) super.createDialogArea(parent);
    new Label(area, SWT.NONE).setText("Name of the new instance of FEC " + fecName + ":");
    nameText = new Text(area, SWT.BORDER);
    nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    nameText.setText(name == null ? "" : name);
    pathLabel = new Label(area, SWT.NONE);
    pathLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    nameText.addModifyListener(event -> update());
    return area;
  }

  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    super.createButtonsForButtonBar(parent);
    update();
  }

  private void update() {
    name = nameText.getText().trim();
    boolean valid = !name.isEmpty() && !name.contains("/") && !name.contains(File.separator);
    pathLabel.setText(valid ? fecFolderPath + name + ".instance" : "Enter a file name without path separators");
    getButton(IDialogConstants.OK_ID).setEnabled(valid);
  }
}
