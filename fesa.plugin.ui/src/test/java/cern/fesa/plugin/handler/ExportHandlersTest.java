/*
 * Runs the export commands of the FESA menu on the Demo class design, the Demo_DU deploy unit and
 * its instance, and checks what lands in an emptied file store and in the log. setUp gives each
 * test an empty store and fresh projects. stored maps a path into the DEV_GSI folder of that
 * store, and deviceIds counts the ID attributes in the instance file to see whether device IDs
 * were written back. inFesaMenu evaluates the visibleWhen expression declared for a command in the
 * FESA popup menu against a given selection.
 */
package cern.fesa.plugin.handler;

import static cern.fesa.plugin.test.TestFiles.DEPLOY_UNIT;
import static cern.fesa.plugin.test.TestFiles.DESIGN;
import static cern.fesa.plugin.test.TestFiles.FEC;
import static cern.fesa.plugin.test.TestFiles.INSTANCE;
import static cern.fesa.plugin.test.TestUtils.execute;
import static cern.fesa.plugin.test.TestUtils.file;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cern.fesa.control.database.DataBaseManager;
import cern.fesa.plugin.test.LogCapture;
import cern.fesa.plugin.test.TestFiles;
import cern.fesa.plugin.test.TestUtils;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.util.Arrays;

import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.expressions.EvaluationResult;
import org.eclipse.core.expressions.ExpressionConverter;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/** Exports to the configuration database (its stand-in's store) from the FESA menu. */
public class ExportHandlersTest {

  /**
   * Prefix of the command ids; each execute call appends the command name.
   */
  private static final String COMMANDS = "cern.fesa.plugin.commands.";

  @Rule
  public LogCapture log = new LogCapture();

  private File store;

  @Before
  public void setUp() throws Exception {
    // A new empty store for each test, so the existence checks see only this test's exports.
    store = TestFiles.emptyStore();
    TestUtils.importProjects("Demo", "Demo_DU");
  }

  private File stored(String path) {
    return new File(store, "DEV_GSI/" + path);
  }

  private static long deviceIds() throws Exception {
    // Splitting on ' ID="' with limit -1 keeps trailing empty parts, so the count of pieces minus
    // one is the count of occurrences: three IDs give four pieces.
    return TestFiles.text(INSTANCE).split(" ID=\"", -1).length - 1;
  }

  @Test
  public void exportOfClassDeployUnitAndInstanceWithTheDeviceIdsWrittenBack() throws Exception {
    execute(COMMANDS + "export", null, file(DESIGN), file(DEPLOY_UNIT), file(INSTANCE));
    // the class defines a subset: the subset is exported in place of the class
    assertTrue(stored("equipment-model/DemoReadOnly/1.0.0.xml").exists());
    assertTrue(stored("deploy-unit/Demo_DU/1.0.0.xml").exists());
    assertTrue(stored("instance-unit/Demo_DU_M.fec01.xml").exists());
    // Three IDs end up in the instance file after the export.
    assertEquals(3, deviceIds());
    // The workspace resource agrees with the rewritten file on disk.
    assertTrue(file(INSTANCE).isSynchronized(IResource.DEPTH_ZERO));
    assertTrue(log.contains("reloaded due to possible device ID changes"));
  }

  @Test
  public void devVersionsAreNotExported() throws Exception {
    TestFiles.edit(DESIGN, "<version>1.0.0</version>", "<version>DEV</version>");
    execute(COMMANDS + "export", null, file(DESIGN), file(DEPLOY_UNIT));
    assertTrue(log.contains("DEV versions may not be exported to the database."));
    // stored("") is the DEV_GSI folder itself: nothing at all was written.
    assertFalse(stored("").exists());
  }

  @Test
  public void documentExportRefusesOperationalDocumentsAndIsNotOfferedOnInstances() throws Exception {
    // A deploy unit in the Production state counts as operational.
    TestFiles.edit(DEPLOY_UNIT, "<state>Development</state>", "<state>Production</state>");
    execute(COMMANDS + "exportDocument", null, file(DEPLOY_UNIT));
    assertTrue(log.contains("Demo_DU.deploy is operational and can not be exported to the database manually."));
    assertFalse(stored("deploy-unit").exists());
    // Shown with a design and a deploy unit selected together, hidden for an instance.
    assertTrue(inFesaMenu(COMMANDS + "exportDocument", file(DESIGN), file(DEPLOY_UNIT)));
    assertFalse(inFesaMenu(COMMANDS + "exportDocument", file(INSTANCE)));
  }

  @Test
  public void exportWithSubsetsOfAnInstance() throws Exception {
    execute(COMMANDS + "exportSubsets", null, file(INSTANCE));
    assertTrue(stored("instance-unit/Demo_DU_M.fec01.xml").exists());
    assertFalse(TestFiles.text(FEC + "subset/DemoReadOnly.instancesubset").isEmpty());
    assertEquals(3, deviceIds());
  }

  @Test
  public void databaseContentListedByTheRestApiOfIntegration() throws Exception {
    DataBaseManager database = ServiceLocator.getService(DataBaseManager.class);
    // Switched to the integration database only for these two commands; finally restores DEV_GSI
    // even if one of them throws.
    database.setReleaseDatabase("INT_GSI");
    try {
      execute(COMMANDS + "export", null, file(DEPLOY_UNIT));
      execute(COMMANDS + "listDBInfos", null, file(DEPLOY_UNIT));
    } finally {
      database.setReleaseDatabase("DEV_GSI");
    }
    assertTrue(log.contains("FESA design Demo_DU (1.0.0) is already in the database"));

    // Back on DEV_GSI, the listing reports that no REST API is available there.
    execute(COMMANDS + "listDBInfos", null, file(DEPLOY_UNIT));
    assertTrue(log.contains("No REST API for database checks in development environment available."));
  }

  /**
   * @return whether the FESA context menu shows the command on the selected files
   */
  private static boolean inFesaMenu(String commandId, IFile... selection) throws CoreException {
    // Scans each menu contribution for the command; only one placed in a popup under the FESA menu
    // id counts.
    for (IConfigurationElement menu : Platform.getExtensionRegistry()
        .getConfigurationElementsFor("org.eclipse.ui.menus")) {
      for (IConfigurationElement command : menu.getChildren("command")) {
        if (commandId.equals(command.getAttribute("commandId"))
            && menu.getAttribute("locationURI").startsWith("popup:cern.fesa.plugin.menu.fesa")) {
          // The default variable is a bare object; the expression reads the selection variable,
          // set to the list of files.
          EvaluationContext context = new EvaluationContext(null, new Object());
          context.addVariable("selection", Arrays.asList(selection));
          // Takes the first child expression of the first visibleWhen; a command without
          // visibleWhen throws ArrayIndexOutOfBoundsException here.
          IConfigurationElement visibleWhen = command.getChildren("visibleWhen")[0].getChildren()[0];
          // FALSE and NOT_LOADED both count as hidden.
          return ExpressionConverter.getDefault().perform(visibleWhen).evaluate(context) == EvaluationResult.TRUE;
        }
      }
    }
    // Reached only when no FESA popup contribution carries the command.
    throw new IllegalStateException("No " + commandId + " in the FESA menu");
  }
}
