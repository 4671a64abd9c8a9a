package gsi.fesa.plugin.wizard;

import static cern.fesa.plugin.test.TestFiles.DEPLOY_UNIT;
import static cern.fesa.plugin.test.TestFiles.DESIGN;
import static cern.fesa.plugin.test.TestUtils.file;
import static cern.fesa.plugin.test.TestUtils.importProjects;
import static cern.fesa.plugin.test.TestUtils.joinFesaJobs;
import static cern.fesa.plugin.test.TestUtils.ui;
import static cern.fesa.plugin.test.WizardDriver.answeringDialogs;
import static cern.fesa.plugin.test.WizardDriver.click;
import static cern.fesa.plugin.test.WizardDriver.create;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cern.fesa.control.repository.RepositoryManager;
import cern.fesa.model.type.ProjectType;
import cern.fesa.plugin.message.ErrorMessage;
import cern.fesa.plugin.message.Messages;
import cern.fesa.plugin.runnable.ConfigureProjectRunnable;
import cern.fesa.plugin.test.LogCapture;

import java.io.File;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class ReleaseWizardTest {

  private static final File RELEASED_CLASS = new File("/common/export/fesa/classes/Demo/1.0.0/x86_64");
  private static final File RELEASED_DEPLOY_UNIT = new File("/common/export/fesa/local/fec01/Demo_DU");

  @Rule
  public LogCapture log = new LogCapture();

  @Before
  public void setUp() throws Exception {
    List<IProject> projects = importProjects("Demo", "Demo_DU");
    // FESA projects, as the new-project wizard makes them
    new ConfigureProjectRunnable(projects.get(0), ProjectType.CLASS_PROJECT, false).run(new NullProgressMonitor());
    new ConfigureProjectRunnable(projects.get(1), ProjectType.DEPLOY_UNIT_PROJECT, false).run(new NullProgressMonitor());
  }

  private static void release(IFile file) throws InterruptedException {
    answeringDialogs(() -> {
      ReleaseWizard wizard = new ReleaseWizard(List.of(file));
      WizardDialog dialog = create(wizard);
      assertTrue(wizard.performFinish());
      dialog.close();
    });
    joinFesaJobs();
  }

  private static void delete(File folder) throws Exception {
    if (folder.exists()) {
      try (Stream<File> files = Files.walk(folder.toPath()).map(path -> path.toFile())) {
        files.sorted(Comparator.reverseOrder()).forEach(File::delete);
      }
    }
  }

  @Test
  public void releasesClassThenDeployUnitToFirstFec() throws Exception {
    delete(RELEASED_CLASS);
    delete(RELEASED_DEPLOY_UNIT);
    release(file(DESIGN));
    release(file(DEPLOY_UNIT));
    assertTrue(log.lines().toString(), new File(RELEASED_CLASS, "lib/libDemo.a").isFile());
    assertTrue(log.lines().toString(), new File(RELEASED_DEPLOY_UNIT, "Demo_DU_M").canExecute());
    assertTrue(new File(RELEASED_DEPLOY_UNIT, "Demo_DU.instance").isFile());
  }

  @Test
  public void pagesWarnOfUnsharedProjectAndWantACpu() throws Exception {
    File repository = Files.createTempDirectory("repository").toFile();
    System.setProperty(RepositoryManager.REPOSITORY_PROPERTY, repository.getPath());
    try {
      ui(() -> {
        ReleaseWizard wizard = new ReleaseWizard(List.of(file(DESIGN)));
        WizardDialog dialog = create(wizard);
        IWizardPage[] pages = wizard.getPages();
        assertEquals(Messages.getError(ErrorMessage.PROJECT_NOT_IN_REPO, "Demo"), pages[0].getMessage());
        assertTrue(pages[0].isPageComplete());
        click(pages[2].getControl(), "x86_64");
        assertFalse(pages[2].isPageComplete());
        assertFalse(wizard.canFinish());
        dialog.close();
      });
    } finally {
      System.clearProperty(RepositoryManager.REPOSITORY_PROPERTY);
    }
  }
}
