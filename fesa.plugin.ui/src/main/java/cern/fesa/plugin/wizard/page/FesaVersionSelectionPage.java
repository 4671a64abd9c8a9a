/*
 * Shows the versions returned by the version manager in a read-only combo, with the first
 * preselected, and maps the chosen entry back to its Version by index. Items are added in list
 * order, so each item's index is its position in versions. getFesaVersion reads the combo, so it
 * needs createControl to have run first.
 */
package cern.fesa.plugin.wizard.page;

import cern.fesa.control.version.VersionManager;
import cern.fesa.model.version.Version;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.utils.service.ServiceLocator;

import java.util.List;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Lets the user choose the FESA framework version of a new project among the supported ones, the
 * newest preselected.
 */
public class FesaVersionSelectionPage extends WizardPage {

  /**
   * Fetched once, when the page object is created, so the combo items and getFesaVersion index the
   * same list.
   */
  private final List<Version> versions = ServiceLocator.getService(VersionManager.class).getFesaVersions();

  private Combo versionCombo;

  /**
   * Constructor.
   */
  public FesaVersionSelectionPage() {
    super(Messages.get(Message.FESA_VERSION));
    setTitle(Messages.get(Message.FESA_VERSION));
    setDescription(Messages.get(Message.FESA_VERSION_DESCRIPTION));
  }

  @Override
  public void createControl(Composite parent) {
    Composite container = new Composite(parent, SWT.NONE);
    container.setLayout(new GridLayout(2, false));
    setControl(container);

    new Label(container, SWT.NONE).setText(Messages.get(Message.FESA_VERSION));
    versionCombo = new Combo(container, SWT.READ_ONLY);
    versionCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    for (Version version : versions) {
      versionCombo.add(version.toString());
    }
    // This keeps getSelectionIndex from being -1 while the list holds any version. With an empty
    // list, nothing is selected and get(-1) throws.
    versionCombo.select(0);
  }

  /**
   * @return the chosen FESA version
   */
  public Version getFesaVersion() {
    // Because the combo is read-only, the index always names a listed entry: the third item
    // selected gives index 2, so versions.get(2).
    return versions.get(versionCombo.getSelectionIndex());
  }
}
