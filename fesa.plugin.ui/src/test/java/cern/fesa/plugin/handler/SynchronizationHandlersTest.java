/*
 * Runs the FESA menu commands that generate documentation, subsets, mock instances and tests on
 * the Demo design, the Demo_DU deploy unit and its fec01 instance. It checks the files they write
 * and the log lines captured by the rule. Projects are reimported before each test, so files
 * written or edited by one test do not reach the next. Because execute waits for the scheduled
 * FESA jobs, file checks right after it see their output. Only what appears later is polled with
 * waitFor: the browser editor and the outcome of the overwrite answer.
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

import cern.fesa.plugin.job.ValidationJob;
import cern.fesa.plugin.test.Dialogs;
import cern.fesa.plugin.test.LogCapture;
import cern.fesa.plugin.test.TestFiles;
import cern.fesa.plugin.test.TestUtils;

import java.util.Arrays;

import org.eclipse.core.resources.IResource;
import org.eclipse.swt.SWT;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/** Documentation, subsets, mock instances and tests generated from the FESA menu. */
public class SynchronizationHandlersTest {

  private static final String COMMANDS = "cern.fesa.plugin.commands.";

  @Rule
  public LogCapture log = new LogCapture();

  @Before
  public void setUp() throws Exception {
    TestUtils.importProjects("Demo", "Demo_DU");
  }

  @Test
  public void documentationAsTextAndAsHtmlOpenedInTheBrowser() throws Exception {
    execute(COMMANDS + "documentationSynchronization", null, file(DESIGN));
    assertTrue(file("Demo/docs/Demo.txt").exists());

    execute(COMMANDS + "htmlDocumentationSynchronization", null, file(DEPLOY_UNIT));
    assertTrue(file("Demo_DU/docs/Demo_DU.html").exists());
    // The browser editor opens asynchronously, so this polls. Each attempt inspects the first
    // window's active page on the UI thread, and once the editor is found it closes all editors.
    // The one-element array carries the result out of the lambda run by ui().
    TestUtils.waitFor("the browser editor", () -> {
      boolean[] open = new boolean[1];
      TestUtils.ui(() -> {
        IWorkbenchPage page = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage();
        open[0] = Arrays.stream(page.getEditorReferences()).map(IEditorReference::getId)
            .anyMatch("org.eclipse.ui.browser.editor"::equals);
        if (open[0]) {
          page.closeAllEditors(false);
        }
      });
      return open[0];
    });
  }

  @Test
  public void invalidDocumentIsReportedAndEmptySelectionDoesNothing() throws Exception {
    // Inserting an unknown element before the first <state> makes the design invalid. The HTML
    // command then lists the file in the error report and leaves a problem marker on it.
    TestFiles.edit(DESIGN, "<state>", "<unknown/><state>");
    execute(COMMANDS + "htmlDocumentationSynchronization", null, file(DESIGN));
    assertTrue(Dialogs.closeErrorReport().contains("/Demo/src/Demo.design"));
    assertTrue(file(DESIGN).findMarkers(ValidationJob.PROBLEM_MARKER, false, IResource.DEPTH_ZERO).length > 0);

    // With no resource selected nothing is generated, so the docs folder is never created.
    execute(COMMANDS + "documentationSynchronization", null);
    assertFalse(file("Demo/docs").exists());
  }

  @Test
  public void subsetsOfClassDeployUnitAndInstance() throws Exception {
    execute(COMMANDS + "createSubsets", null, file(DESIGN), file(INSTANCE));
    execute(COMMANDS + "createSubsetsDeployUnit", null, file(DEPLOY_UNIT));
    assertTrue(file("Demo/subset/DemoReadOnly.subset").exists());
    assertTrue(file(FEC + "subset/DemoReadOnly.instancesubset").exists());
    assertTrue(file("Demo_DU/subset/DemoReadOnly.deploysubset").exists());
    // One "are created in" line is logged for each selected target (design, instance and deploy
    // unit), hence three.
    assertEquals(3, log.lines().stream().filter(line -> line.contains("are created in")).count());
  }

  @Test
  public void mockInstanceBesideTheInstance() throws Exception {
    execute(COMMANDS + "createMockInstance", null, file(INSTANCE));
    assertTrue(TestFiles.text(FEC + "DeviceData_Demo_DU_mock.instance").contains("name=\"PS01_mock\""));
    assertTrue(file(FEC + "DeviceData_Demo_DU_mock.instance").exists());
  }

  @Test
  public void testsGeneratedForTheDeployUnitOfAnInstance() throws Exception {
    execute(COMMANDS + "createTestInstantiationClass", null, file(INSTANCE));
    assertTrue(file("Demo_DU/src/TestDemo_DU/TestDemo.cpp").exists());
    assertTrue(log.contains("Tests for Demo_DU created in"));
    // overridden on Yes, and shown in the workspace once written
    file("Demo_DU/src/TestDemo_DU/TestDemo.cpp").delete(true, null);
    execute(COMMANDS + "createTestInstantiationClass", null, file(INSTANCE));
    Dialogs.answerMessageBoxes(SWT.YES);
    TestUtils.waitFor("the tests overridden", () -> log.contains("Tests for Demo_DU overridden"));
    assertTrue(file("Demo_DU/src/TestDemo_DU/TestDemo.cpp").exists());

    // Selecting Removed.instance produces no test sources, only the "NO tests were created." log
    // line.
    execute(COMMANDS + "createTestInstantiationClass", null, file(FEC + "Removed.instance"));
    assertTrue(log.contains("NO tests were created."));
  }
}
