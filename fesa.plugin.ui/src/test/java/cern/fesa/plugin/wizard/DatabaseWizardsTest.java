/*
 * Drives the configuration-database export and extract wizards against a fresh, empty file store
 * and checks which files appear in which environment folder of that store. Each test starts with
 * the class and deploy-unit projects imported. After each test the first release environment and
 * the development database are made current again, so that an environment chosen in one test does
 * not carry into the next. The wizards do their work in background jobs, so the export tests join
 * those jobs before looking at the store.
 */
package cern.fesa.plugin.wizard;

import static cern.fesa.plugin.test.TestFiles.DEPLOY_UNIT;
import static cern.fesa.plugin.test.TestFiles.INSTANCE;
import static cern.fesa.plugin.test.TestUtils.file;
import static cern.fesa.plugin.test.TestUtils.joinFesaJobs;
import static cern.fesa.plugin.test.WizardDriver.click;
import static cern.fesa.plugin.test.WizardDriver.finish;
import static org.junit.Assert.assertTrue;

import cern.fesa.control.database.DataBaseManager;
import cern.fesa.control.release.ReleaseManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.plugin.test.TestFiles;
import cern.fesa.plugin.test.TestUtils;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.custom.ScrolledComposite;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The wizards that export to the configuration database (its stand-in's store) and extract from it.
 */
public class DatabaseWizardsTest {

  /**
   * Root folder of the store, recreated empty before each test; the assertions resolve paths of
   * the form environment/kind/name under it.
   */
  private File store;

  @Before
  public void setUp() throws Exception {
    store = TestFiles.emptyStore();
    TestUtils.importProjects("Demo", "Demo_DU");
  }

  @After
  public void backToDevelopment() {
    ReleaseManager releaseManager = ServiceLocator.getService(ReleaseManager.class);
    // Index 0 of the environment list is taken as the default, so this reset depends on the order
    // the release manager returns.
    releaseManager.setCurrentReleaseEnvironment(releaseManager.getReleaseEnvironments().get(0));
    ServiceLocator.getService(DataBaseManager.class).setReleaseDatabase("DEV_GSI");
  }

  @Test
  public void exportWizardExportsToTheChosenEnvironment() throws Exception {
    // Clicking the first page's "Integration" option before finishing moves the export target, so
    // the instance must appear under INT_GSI and not under the development folder.
    finish(new ExportWizard(List.of(file(INSTANCE))), pages -> click(pages[0].getControl(), "Integration"));
    // Without this join the file check could run before the export job has written anything.
    joinFesaJobs();
    assertTrue(new File(store, "INT_GSI/instance-unit/Demo_DU_M.fec01.xml").isFile());
  }

  @Test
  public void gsiExportWizardExportsDeployUnitWithDependenciesForFec() throws Exception {
    // An empty page callback accepts every default, so everything goes to the development folder
    // of the store.
    finish(new gsi.fesa.plugin.wizard.ExportWizard(List.of(file(DEPLOY_UNIT))), pages -> { });
    joinFesaJobs();
    // the class defines a subset: the subset is exported in place of the class
    for (String stored : new String[] {"equipment-model/DemoReadOnly/1.0.0.xml",
        "deploy-unit/Demo_DU/1.0.0.xml", "instance-unit/Demo_DU_M.fec01.xml"}) {
      // The path is passed as the assertion message so a failure names the missing file.
      assertTrue(stored, new File(store, "DEV_GSI/" + stored).isFile());
    }
  }

  @Test
  public void extractWizardWritesExportedInstanceIntoNewFecFolder() throws Exception {
    IFile instance = file(INSTANCE);
    // The instance is exported directly through the manager, with no wizard, and its FEC folder is
    // then deleted from the workspace, so the extract wizard has to recreate that folder from the
    // store.
    ServiceLocator.getService(DataBaseManager.class).export(new FesaDocument(instance.getLocation().toFile()));
    instance.getParent().delete(true, null);
    // the trees on show: the dialog, asking for the environment page's next page, rebuilt them
    finish(new ExtractWizard(List.of(file(DEPLOY_UNIT))), pages -> click(
        ((ScrolledComposite) pages[1].getControl()).getContent(), Messages.get(Message.SELECT_ALL)));
    // The recreated folder must hold the FEC's timing file, and the instance written back must
    // contain an ID attribute.
    assertTrue(instance.getParent().getFile(new Path("fec01Timing.xml")).exists());
    assertTrue(TestFiles.text(INSTANCE).contains(" ID=\""));
  }
}
