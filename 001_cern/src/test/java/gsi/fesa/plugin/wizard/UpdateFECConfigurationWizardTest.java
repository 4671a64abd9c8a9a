package gsi.fesa.plugin.wizard;

import static cern.fesa.plugin.test.TestFiles.DEPLOY_UNIT;
import static cern.fesa.plugin.test.TestFiles.INSTANCE;
import static cern.fesa.plugin.test.TestUtils.file;
import static cern.fesa.plugin.test.TestUtils.importProjects;
import static cern.fesa.plugin.test.TestUtils.joinFesaJobs;
import static cern.fesa.plugin.test.WizardDriver.answeringDialogs;
import static cern.fesa.plugin.test.WizardDriver.click;
import static cern.fesa.plugin.test.WizardDriver.create;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cern.fesa.control.release.ReleaseEnvironment;
import cern.fesa.control.release.ReleaseManager;
import cern.fesa.control.synchronization.SynchronizerFactory;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.utils.file.FileUtils;
import cern.fesa.utils.service.ServiceLocator;

import gsi.fesa.plugin.message.MessageGSI;
import gsi.fesa.plugin.message.MessagesGSI;

import java.io.File;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.wizard.WizardDialog;
import org.junit.Test;

/**
 * The FEC configuration update after a release of the deploy unit (in the Integration environment: the
 * Development one asks for a link through a native dialog).
 */
public class UpdateFECConfigurationWizardTest {

  private static final File RELEASED_DEPLOY_UNIT = new File("/common/export/fesa/local/fec01/Demo_DU");

  @Test
  public void copiesInstanceAndRegeneratedStartScriptToReleasedFec() throws Exception {
    importProjects("Demo", "Demo_DU");
    IFile instance = file(INSTANCE);
    // what a release to fec01 leaves: the installed instance, and the start script in the FEC folder
    RELEASED_DEPLOY_UNIT.mkdirs();
    FileUtils.writeFile(new File(RELEASED_DEPLOY_UNIT, "Demo_DU.instance"), "released before");
    SynchronizerFactory.getInstance().getDefaultSynchronizer()
        .synchronizeRunScript(new FesaDocument(file(DEPLOY_UNIT).getLocation().toFile()));

    ReleaseManager releaseManager = ServiceLocator.getService(ReleaseManager.class);
    ReleaseEnvironment development = releaseManager.getCurrentReleaseEnvironment();
    releaseManager.setCurrentReleaseEnvironment(releaseManager.getReleaseEnvironments().stream()
        .filter(environment -> "Integration".equals(environment.getName())).findFirst().get());
    try {
      answeringDialogs(() -> {
        UpdateFECConfigurationWizard wizard = new UpdateFECConfigurationWizard(List.of(instance));
        WizardDialog dialog = create(wizard);
        click(wizard.getPages()[0].getControl(), MessagesGSI.get(MessageGSI.UPDATE_FEC_CONFIGURATION_STARTFILE));
        assertTrue(wizard.performFinish());
        dialog.close();
      });
      joinFesaJobs();
    } finally {
      releaseManager.setCurrentReleaseEnvironment(development);
    }
    assertEquals(FileUtils.readFile(instance.getLocation().toFile()),
        FileUtils.readFile(new File(RELEASED_DEPLOY_UNIT, "Demo_DU.instance")));
    assertTrue(FileUtils.readFile(new File(RELEASED_DEPLOY_UNIT, "startManually_Demo_DU_M.sh")).contains("int00a"));
  }
}
