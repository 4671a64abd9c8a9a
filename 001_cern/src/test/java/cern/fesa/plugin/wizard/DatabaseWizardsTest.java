package cern.fesa.plugin.wizard;

import static cern.fesa.plugin.test.TestUtils.file;
import static cern.fesa.plugin.test.TestUtils.importProjects;
import static cern.fesa.plugin.test.TestUtils.joinFesaJobs;
import static cern.fesa.plugin.test.WizardDriver.answeringDialogs;
import static cern.fesa.plugin.test.WizardDriver.create;
import static org.junit.Assert.assertTrue;

import cern.fesa.control.database.DataBaseManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.plugin.test.WizardDriver;
import cern.fesa.utils.file.FileUtils;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The wizards that export to and extract from the configuration database (its stand-in's store in a
 * temporary folder), in the Development environment.
 */
public class DatabaseWizardsTest {

  private static final String INSTANCE = "Demo_DU/src/test/fec01/DeviceData_Demo_DU.instance";

  private File store;

  @Before
  public void setUp() throws Exception {
    store = Files.createTempDirectory("store").toFile();
    System.setProperty("fesa.configdb.store", store.getPath());
    importProjects("Demo", "Demo_DU");
  }

  @After
  public void tearDown() {
    System.clearProperty("fesa.configdb.store");
  }

  private static void finish(IWizard wizard) {
    answeringDialogs(() -> {
      WizardDialog dialog = create(wizard);
      wizard.performFinish();
      dialog.close();
    });
  }

  @Test
  public void exportWizardExportsInstanceToChosenEnvironment() throws Exception {
    finish(new ExportWizard(List.of(file(INSTANCE))));
    joinFesaJobs();
    assertTrue(new File(store, "DEV_GSI/instance-unit/Demo_DU_M.fec01.xml").isFile());
    assertTrue("device IDs written back", FileUtils.readFile(file(INSTANCE).getLocation().toFile()).contains("ID="));
  }

  @Test
  public void gsiExportWizardExportsDeployUnitWithDependenciesForFec() throws Exception {
    finish(new gsi.fesa.plugin.wizard.ExportWizard(List.of(file("Demo_DU/src/Demo_DU.deploy"))));
    joinFesaJobs();
    for (String stored : Arrays.asList("equipment-model/Demo/1.0.0.xml", "deploy-unit/Demo_DU/1.0.0.xml",
        "instance-unit/Demo_DU_M.fec01.xml")) {
      assertTrue(stored, new File(store, "DEV_GSI/" + stored).isFile());
    }
  }

  @Test
  public void extractWizardWritesExportedInstanceIntoFecFolder() throws Exception {
    IFile instance = file(INSTANCE);
    ServiceLocator.getService(DataBaseManager.class).export(new FesaDocument(instance.getLocation().toFile()));
    instance.getParent().delete(true, null);

    ExtractWizard wizard = new ExtractWizard(List.of(file("Demo_DU/src/Demo_DU.deploy")));
    answeringDialogs(() -> {
      WizardDialog dialog = create(wizard);
      WizardDriver.click(wizard.getPages()[1].getControl(), Messages.get(Message.SELECT_ALL));
      wizard.performFinish();
      dialog.close();
    });
    File fec = instance.getParent().getLocation().toFile();
    assertTrue(new File(fec, "fec01Timing.xml").isFile());
    assertTrue(FileUtils.readFile(new File(fec, instance.getName())).contains("ID="));
  }
}
