/*
 * Exercises the new class project wizard through its pages. Filling the name page and ticking the
 * deploy-unit option should yield a class project and a matching "_DU" deploy-unit project, each
 * with its nature and with make targets. A second test plants an unreadable project description
 * under the derived deploy-unit name and expects the failure to be logged, with error dialogs kept
 * from blocking. The third drives the name page directly on the UI thread to check its validation
 * messages and that Finish stays disabled before the template page.
 */
package cern.fesa.plugin.wizard;

import static cern.fesa.plugin.test.WizardDriver.click;
import static cern.fesa.plugin.test.WizardDriver.controls;
import static cern.fesa.plugin.test.WizardDriver.create;
import static cern.fesa.plugin.test.WizardDriver.finish;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cern.fesa.plugin.core.DeployUnitProjectNature;
import cern.fesa.plugin.core.FesaProjectNature;
import cern.fesa.plugin.message.ErrorMessage;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.plugin.test.LogCapture;
import cern.fesa.plugin.test.TestUtils;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.cdt.make.core.MakeCorePlugin;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.Rule;
import org.junit.Test;

/** File &gt; New FESA class project. */
public class NewClassProjectWizardTest {

  /**
   * Collects log output during each test so assertions can search it for a given line.
   */
  @Rule
  public LogCapture log = new LogCapture();

  /**
   * Initialised with the workbench and an empty selection, as the workbench does before showing a
   * new-wizard; every test builds its wizard through this method.
   */
  private static NewClassProjectWizard newWizard() {
    NewClassProjectWizard wizard = new NewClassProjectWizard();
    wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
    return wizard;
  }

  @Test
  public void createsClassProjectWithDeployUnitProject() throws Exception {
    finish(newWizard(), pages -> {
      // The first Text on page 0 is the project name; "Wiz" makes the wizard derive "Wiz_DU" for
      // the deploy-unit project checked below.
      controls(pages[0].getControl(), Text.class).get(0).setText("Wiz");
      // The deploy-unit option sits on page 2 and is found by its localized label, so a change to
      // that message text breaks the lookup.
      click(pages[2].getControl(), Messages.get(Message.CREATE_DEPLOY_UNIT_PROJECT));
    });
    IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("Wiz");
    IProject deployUnit = ResourcesPlugin.getWorkspace().getRoot().getProject("Wiz_DU");
    assertTrue(project.getFile("src/Wiz.design").exists() && deployUnit.getFile("src/Wiz_DU.deploy").exists());
    assertTrue(project.hasNature(FesaProjectNature.CLASS_NATURE_ID));
    assertTrue(deployUnit.hasNature(DeployUnitProjectNature.DEPLOY_UNIT_NATURE_ID));
    // At least one make target on each project shows that the build setup ran for both, not only
    // that the files were created.
    assertTrue(MakeCorePlugin.getDefault().getTargetManager().getTargets(project).length > 0);
    assertTrue(MakeCorePlugin.getDefault().getTargetManager().getTargets(deployUnit).length > 0);
  }

  @Test
  public void deployUnitProjectThatCannotBeConfiguredIsReported() throws Exception {
    // a folder of that name left in the workspace folder, whose project description cannot be read
    File folder = new File(ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile(), "Left_DU");
    // "Left_DU" is the deploy-unit name the wizard derives from "Left", so configuring that
    // project runs into the unreadable ".project" file.
    folder.mkdirs();
    Files.writeString(new File(folder, ".project").toPath(), "no project description");
    // the error is shown (not opened in automated mode) and logged
    ErrorDialog.AUTOMATED_MODE = true;
    try {
      finish(newWizard(), pages -> {
        controls(pages[0].getControl(), Text.class).get(0).setText("Left");
        click(pages[2].getControl(), Messages.get(Message.CREATE_DEPLOY_UNIT_PROJECT));
      });
    } finally {
      ErrorDialog.AUTOMATED_MODE = false;
    }
    // The failure must reach the log, naming the derived deploy-unit project.
    assertTrue(log.contains("ERROR Could not configure project Left_DU"));
  }

  @Test
  public void projectNamePageRefusesBadNamesAndFinishWaitsForTemplatePage() throws Exception {
    TestUtils.importProjects("Demo");
    // Widgets may only be touched on the UI thread, so the dialog is created, driven and closed
    // inside this block.
    TestUtils.ui(() -> {
      NewClassProjectWizard wizard = newWizard();
      WizardDialog dialog = create(wizard);
      IWizardPage page = wizard.getPages()[0];
      Text name = controls(page.getControl(), Text.class).get(0);
      // "myClass" starts with a lower-case letter and so fails the pattern [A-Z][A-Za-z0-9_]*
      // shown in the expected message.
      name.setText("myClass");
      assertEquals(Messages.getError(ErrorMessage.NAME_INCORRECT, Messages.get(Message.PROJECT_NAME),
          "[A-Z][A-Za-z0-9_]*"), page.getErrorMessage());
      // "Demo" was imported at the start of this test, so the name matches an existing workspace
      // project.
      name.setText("Demo");
      assertEquals(Messages.getError(ErrorMessage.PROJECT_NAME_EXISTS_WORKSPACE, "Demo"),
          page.getErrorMessage());
      assertFalse(page.isPageComplete());
      // "Fresh" fits the pattern and names no existing project, so the page becomes complete.
      name.setText("Fresh");
      assertTrue(page.isPageComplete());
      // A complete name page is not enough to finish, because later pages still have to be shown.
      assertFalse("Finish only on the template page", wizard.canFinish());
      // Closing the dialog keeps it from staying open into the next test.
      dialog.close();
    });
  }
}
