/*
 * Drives the release wizard and the FEC configuration update wizard and job against fixed export
 * folders on the local file system. Setup imports the class and deploy-unit projects, configures
 * them as the new-project wizard would, and deletes whatever earlier runs left in those folders,
 * so that the existence checks reflect this run only. Tests that switch the release environment
 * restore index 0 in a finally block, because the current environment is shared service state that
 * later jobs read. The update tests mix jobs created before and after an environment change to
 * check that each job keeps its own options and writes only to its own FEC.
 */
package gsi.fesa.plugin.wizard;

import static cern.fesa.plugin.test.TestFiles.DEPLOY_UNIT;
import static cern.fesa.plugin.test.TestFiles.DESIGN;
import static cern.fesa.plugin.test.TestFiles.FEC;
import static cern.fesa.plugin.test.TestFiles.INSTANCE;
import static cern.fesa.plugin.test.TestUtils.file;
import static cern.fesa.plugin.test.TestUtils.joinFesaJobs;
import static cern.fesa.plugin.test.WizardDriver.click;
import static cern.fesa.plugin.test.WizardDriver.controls;
import static cern.fesa.plugin.test.WizardDriver.create;
import static cern.fesa.plugin.test.WizardDriver.finish;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cern.fesa.control.release.ReleaseManager;
import cern.fesa.control.repository.RepositoryManager;
import cern.fesa.control.synchronization.SynchronizerFactory;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.type.ProjectType;
import cern.fesa.plugin.message.ErrorMessage;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.plugin.runnable.ConfigureProjectRunnable;
import cern.fesa.plugin.test.Dialogs;
import cern.fesa.plugin.test.LogCapture;
import cern.fesa.plugin.test.TestFiles;
import cern.fesa.plugin.test.TestUtils;
import cern.fesa.utils.service.ServiceLocator;

import gsi.fesa.plugin.job.UpdateFECConfigurationJob;
import gsi.fesa.plugin.message.MessageGSI;
import gsi.fesa.plugin.message.MessagesGSI;

import java.io.File;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/** The release wizard and the FEC configuration update after a release. */
public class ReleaseWizardsTest {

  /**
   * Release folder of the class, version 1.0.0 built for x86_64; the library is expected under it
   * after a release.
   */
  private static final File RELEASED_CLASS = new File("/common/export/fesa/classes/Demo/1.0.0/x86_64");
  /**
   * Release folder of the deploy unit on fec01, where its executable and instance file are
   * expected.
   */
  private static final File RELEASED_DEPLOY_UNIT = new File("/common/export/fesa/local/fec01/Demo_DU");

  @Rule
  public LogCapture log = new LogCapture();

  @Before
  public void setUp() throws Exception {
    // The list follows the argument order: index 0 is the class project and index 1 is the
    // deploy-unit project.
    List<IProject> projects = TestUtils.importProjects("Demo", "Demo_DU");
    // FESA projects, as the new-project wizard makes them
    NullProgressMonitor monitor = new NullProgressMonitor();
    new ConfigureProjectRunnable(projects.get(0), ProjectType.CLASS_PROJECT, false).run(monitor);
    new ConfigureProjectRunnable(projects.get(1), ProjectType.DEPLOY_UNIT_PROJECT, false).run(monitor);
    for (File folder : new File[] {RELEASED_CLASS, RELEASED_DEPLOY_UNIT}) {
      if (folder.exists()) {
        try (Stream<File> files = Files.walk(folder.toPath()).map(path -> path.toFile())) {
          // Files.walk lists a folder before its contents, and reverse ordering puts the longer
          // child paths first, so each folder is already empty when File.delete reaches it.
          files.sorted(Comparator.reverseOrder()).forEach(File::delete);
        }
      }
    }
  }

  @Test
  public void releasesClassThenDeployUnitToFirstFec() throws Exception {
    // finish returns whether the wizard completed; the class is released before the deploy unit,
    // in the order the test name states.
    assertTrue(finish(new ReleaseWizard(List.of(file(DESIGN))), pages -> { }));
    joinFesaJobs();
    assertTrue(finish(new ReleaseWizard(List.of(file(DEPLOY_UNIT))), pages -> { }));
    joinFesaJobs();
    // The captured log lines are the assertion message, so a failing build shows its output.
    assertTrue(log.lines().toString(), new File(RELEASED_CLASS, "lib/libDemo.a").isFile());
    // canExecute checks that the released binary has its executable permission set.
    assertTrue(log.lines().toString(), new File(RELEASED_DEPLOY_UNIT, "Demo_DU_M").canExecute());
    assertTrue(new File(RELEASED_DEPLOY_UNIT, "Demo_DU.instance").isFile());
    // to all FECs, fec02 without the instance; the script after the release chosen, then not
    File fec02 = new File(file(FEC).getLocation().toFile().getParentFile(), "fec02");
    fec02.mkdir();
    Files.writeString(new File(fec02, "fec02Timing.xml").toPath(), "<timing fec=\"fec02\"/>");
    File script = File.createTempFile("after", ".sh");
    // The script only creates this marker file, so the marker's existence shows whether the script
    // ran.
    File mark = new File(script + ".ran");
    Files.writeString(script.toPath(), "touch " + mark);
    script.setExecutable(true);
    String run = "Run custom script after release";
    assertTrue(finish(new ReleaseWizard(List.of(file(DEPLOY_UNIT))), pages -> {
      click(pages[3].getControl(), Messages.get(Message.SELECT_ALL_FECS));
      // The run option is clicked twice, once to allow entering the script path and again to
      // untick it, so the script must not run; the missing marker at the end confirms this.
      click(pages[4].getControl(), run);
      // The second Text on page 4 is taken as the script path field.
      controls(pages[4].getControl(), Text.class).get(1).setText(script.getPath());
      click(pages[4].getControl(), run);
    }));
    // Closing the error report returns its text, which must mention the missing instance.
    assertTrue(Dialogs.closeErrorReport().contains("No instance"));
    joinFesaJobs();
    assertFalse(mark.exists());
  }

  @Test
  public void deployUnitWithoutFecsCanBeReleased() throws Exception {
    // Deleting fec01's timing file leaves the deploy unit with no FEC at all.
    file(FEC + "fec01Timing.xml").delete(true, null);
    AtomicBoolean canFinish = new AtomicBoolean();
    TestUtils.ui(() -> {
      ReleaseWizard wizard = new ReleaseWizard(List.of(file(DEPLOY_UNIT)));
      WizardDialog dialog = create(wizard);
      // canFinish is read on the UI thread and handed back through the AtomicBoolean so the
      // assertion can run outside the lambda.
      canFinish.set(wizard.canFinish());
      dialog.close();
    });
    assertTrue(canFinish.get());
  }

  @Test
  public void pagesWarnOfProjectOutOfRepositoryAndWantACpu() throws Exception {
    // The repository property points at a fresh empty folder, so the project lies outside it; the
    // property is cleared in finally so later tests see the default.
    System.setProperty(RepositoryManager.REPOSITORY_PROPERTY, Files.createTempDirectory("git").toString());
    try {
      TestUtils.ui(() -> {
        ReleaseWizard wizard = new ReleaseWizard(List.of(file(DESIGN)));
        WizardDialog dialog = create(wizard);
        IWizardPage[] pages = wizard.getPages();
        // Lying outside the repository only produces a message; the first page stays complete.
        assertEquals(Messages.getError(ErrorMessage.PROJECT_NOT_IN_REPO, "Demo"), pages[0].getMessage());
        assertTrue(pages[0].isPageComplete());
        // Clicking the x86_64 CPU leaves the page incomplete and disables Finish, showing that at
        // least one CPU must be chosen.
        click(pages[2].getControl(), "x86_64");
        assertFalse(pages[2].isPageComplete());
        assertFalse(wizard.canFinish());
        dialog.close();
      });
    } finally {
      System.clearProperty(RepositoryManager.REPOSITORY_PROPERTY);
    }
  }

  @Test
  public void fecConfigurationUpdateCopiesInstanceAndStartScriptOfTheEnvironment() throws Exception {
    // what a release to fec01 in Development leaves: the installed instance, the start script in the FEC folder
    RELEASED_DEPLOY_UNIT.mkdirs();
    // This placeholder text must be replaced by the workspace instance by the end of the test.
    Files.writeString(new File(RELEASED_DEPLOY_UNIT, "Demo_DU.instance").toPath(), "released before");
    // Writes the start script for the still-current first environment into the released FEC
    // folder.
    SynchronizerFactory.getInstance().getDefaultSynchronizer()
        .synchronizeRunScript(new FesaDocument(file(DEPLOY_UNIT).getLocation().toFile()));
    // the update in Integration (in Development the job asks for a link in a native message box)
    ReleaseManager releaseManager = ServiceLocator.getService(ReleaseManager.class);
    // Index 1 is switched to as the Integration environment, so the update job does not ask about
    // a link in a native message box.
    releaseManager.setCurrentReleaseEnvironment(releaseManager.getReleaseEnvironments().get(1));
    File startScript = new File(RELEASED_DEPLOY_UNIT, "startManually_Demo_DU_M.sh");
    try {
      // a job made before the wizard's, without the start script, keeps its own options
      Job earlier = new UpdateFECConfigurationJob(List.of(file(INSTANCE)), false, false);
      String option = MessagesGSI.get(MessageGSI.UPDATE_FEC_CONFIGURATION_STARTFILE);
      assertTrue(finish(new UpdateFECConfigurationWizard(List.of(file(INSTANCE))),
          pages -> click(pages[0].getControl(), option)));
      joinFesaJobs();
      // the start script regenerated for Integration
      assertTrue(Files.readString(startScript.toPath()).contains("int00a"));
      // The script is deleted here so the final check can tell whether the earlier job wrote it
      // again.
      startScript.delete();
      earlier.schedule();
      earlier.join();
    } finally {
      // Restores the first environment even when an assertion fails, since later tests read this
      // shared setting.
      releaseManager.setCurrentReleaseEnvironment(releaseManager.getReleaseEnvironments().get(0));
    }
    File released = new File(RELEASED_DEPLOY_UNIT, "Demo_DU.instance");
    // The instance is copied verbatim, replacing the placeholder text.
    assertEquals(TestFiles.text(INSTANCE), Files.readString(released.toPath()));
    // The earlier job, created without the start-script option, must not recreate the script.
    assertFalse(startScript.exists());
  }

  @Test
  public void fecConfigurationUpdatesOfTwoFecsAtOnceGoToTheirOwnFecs() throws Exception {
    // fec02 with its own instance; the deploy unit released to both FECs before
    String instance02 = INSTANCE.replace("fec01", "fec02");
    new File(file(FEC).getLocation().toFile().getParentFile(), "fec02").mkdir();
    Files.writeString(file(instance02).getLocation().toFile().toPath(),
        TestFiles.text(INSTANCE).replace("fec01", "fec02"));
    // The file was written through java.io, so the project is refreshed for the workspace to see
    // it.
    file(DEPLOY_UNIT).getProject().refreshLocal(IResource.DEPTH_INFINITE, null);
    for (File folder : new File[] {RELEASED_DEPLOY_UNIT, new File("/common/export/fesa/local/fec02/Demo_DU")}) {
      folder.mkdirs();
      Files.writeString(new File(folder, "Demo_DU.instance").toPath(), "released before");
    }
    ReleaseManager releaseManager = ServiceLocator.getService(ReleaseManager.class);
    Job first = new UpdateFECConfigurationJob(List.of(file(INSTANCE)), false, false);
    try {
      // the first (Development) asks about a link on the active shell while the second (Integration) runs
      TestUtils.ui(() -> PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell().forceActive());
      first.schedule();
      // Waits until the first job has reached fec01, then the sleep leaves it time to open its
      // question before the environment changes.
      TestUtils.waitFor("the first job", () -> log.contains("to FEC fec01"));
      Thread.sleep(2000);
      // Switching the environment while the first job is still waiting checks that the switch does
      // not redirect a job already running.
      releaseManager.setCurrentReleaseEnvironment(releaseManager.getReleaseEnvironments().get(1));
      Job second = new UpdateFECConfigurationJob(List.of(file(instance02)), false, false);
      second.schedule();
      second.join();
      // Dismissing the open message boxes lets the first job finish so it can be joined.
      Dialogs.closeMessageBoxes();
      first.join();
    } finally {
      releaseManager.setCurrentReleaseEnvironment(releaseManager.getReleaseEnvironments().get(0));
    }
    // fec01's folder must hold fec01's instance, showing that the second job, run for fec02, did
    // not write to fec01's folder.
    assertEquals(TestFiles.text(INSTANCE),
        Files.readString(new File(RELEASED_DEPLOY_UNIT, "Demo_DU.instance").toPath()));
  }
}
