/*
 * Drives the new instance wizard for the Demo_DU deploy unit through WizardDriver. The first test
 * finishes it with a named instance and a checked FEC, then reads the FEC name back from the
 * written file. The second removes the FEC folder's timing file and checks that the first page
 * stays incomplete with the no-FEC error.
 */
package cern.fesa.plugin.wizard;

import static cern.fesa.plugin.test.TestFiles.DEPLOY_UNIT;
import static cern.fesa.plugin.test.TestFiles.FEC;
import static cern.fesa.plugin.test.TestUtils.file;
import static cern.fesa.plugin.test.WizardDriver.click;
import static cern.fesa.plugin.test.WizardDriver.controls;
import static cern.fesa.plugin.test.WizardDriver.create;
import static cern.fesa.plugin.test.WizardDriver.finish;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.plugin.message.ErrorMessage;
import cern.fesa.plugin.message.Messages;
import cern.fesa.plugin.test.TestUtils;

import java.util.List;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Text;
import org.junit.Before;
import org.junit.Test;

/** The new instance wizard; the editor it opens is not checked. */
public class CreateInstanceWizardTest {

  @Before
  public void setUp() throws Exception {
    TestUtils.importProjects("Demo", "Demo_DU");
  }

  @Test
  public void createsNamedInstanceInCheckedFec() throws Exception {
    finish(new CreateInstanceWizard(List.of(file(DEPLOY_UNIT))), pages -> {
      // The first Text on the first page takes the instance name, which becomes the Spare.instance
      // file in the fec01 folder.
      controls(pages[0].getControl(), Text.class).get(0).setText("Spare");
      click(pages[0].getControl(), "fec01");
    });
    FesaDocument instance = new FesaDocument(file(FEC + "Spare.instance").getLocation().toFile());
    assertEquals("fec01", instance.<InstantiationClass>read().getFecName());
  }

  @Test
  public void deployUnitWithoutFecFolderOffersNoFec() throws Exception {
    // Deleting fec01Timing.xml is enough for the wizard to find no FEC to offer.
    file(FEC + "fec01Timing.xml").delete(true, null);
    // The dialog is only created, not opened, because create() builds every page's controls and
    // that is enough to read the page state. It must be closed here, on the UI thread.
    TestUtils.ui(() -> {
      CreateInstanceWizard wizard = new CreateInstanceWizard(List.of(file(DEPLOY_UNIT)));
      WizardDialog dialog = create(wizard);
      IWizardPage page = wizard.getPages()[0];
      assertFalse(page.isPageComplete());
      assertEquals(Messages.getError(ErrorMessage.NO_FEC), page.getErrorMessage());
      dialog.close();
    });
  }
}
