/*
 * Checks the commands that handle a class's conditions and the command that uploads an HTML page.
 * Setup imports the class project into an empty store and edits its design: removing the subset
 * interfaces makes the class itself the exported unit, and adding a status property with one
 * boolean state item gives the class a condition. Conditions are written next to the design in
 * every case, but are stored and compiled into a header only once the class has been exported. The
 * private upload helper fires the upload command with a synthetic event, because the handler
 * decides where its file comes from by the widget that triggered it.
 */
package gsi.fesa.plugin.handler;

import static cern.fesa.plugin.test.TestFiles.DESIGN;
import static cern.fesa.plugin.test.TestUtils.execute;
import static cern.fesa.plugin.test.TestUtils.file;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cern.fesa.plugin.test.LogCapture;
import cern.fesa.plugin.test.TestFiles;
import cern.fesa.plugin.test.TestUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.ISources;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.internal.browser.WebBrowserEditor;
import org.eclipse.ui.internal.browser.WebBrowserEditorInput;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * The conditions of a class: written, stored in the configuration database and compiled into a header;
 * an HTML page uploaded to the lab's web server stand-in.
 */
public class ConditionHandlersTest {

  /**
   * Prefix of the plug-in's command ids; the tests append names such as "export", "conditions" and
   * "upload".
   */
  private static final String COMMANDS = "cern.fesa.plugin.commands.";

  @Rule
  public LogCapture log = new LogCapture();

  private File store;

  @Before
  public void setUp() throws Exception {
    store = TestFiles.emptyStore();
    TestUtils.importProjects("Demo");
    // a status property with a state item; the class itself is exported (no subsets)
    TestFiles.edit(DESIGN, "(?s)<subset-interfaces>.*</subset-interfaces>", "");
    // The status property goes right after the closing acquisition-property tag; its condition is
    // named by joining property and item with an underscore, "Status" + "powerOn" giving the
    // "Status_powerOn" checked below.
    TestFiles.edit(DESIGN, "</acquisition-property>", "</acquisition-property>"
        + "<GSI-Status-Property name=\"Status\"><state-item name=\"powerOn\" direction=\"OUT\">"
        + "<scalar type=\"bool\"/></state-item></GSI-Status-Property>");
  }

  @Test
  public void conditionsOfAnExportedClassAreStoredAndCompiled() throws Exception {
    // Exporting first puts the class in the database, which is what lets the conditions command
    // store the file and generate the header.
    execute(COMMANDS + "export", null, file(DESIGN));
    execute(COMMANDS + "conditions", null, file(DESIGN));
    assertTrue(TestFiles.text("Demo/src/Demo/DemoConditions.xml").contains("name=\"Status_powerOn\""));
    assertTrue(new File(store, "DEV_GSI/conditions/Demo.xml").exists());
    assertTrue(file("Demo/src/Demo/DemoConditions.h").exists());
  }

  @Test
  public void conditionsOfAClassNotInTheDatabaseAreOnlyWritten() throws Exception {
    // With no prior export only the XML is written: no header is generated and no conditions
    // folder is created in the store.
    execute(COMMANDS + "conditions", null, file(DESIGN));
    assertTrue(file("Demo/src/Demo/DemoConditions.xml").exists());
    assertFalse(file("Demo/src/Demo/DemoConditions.h").exists());
    assertFalse(new File(store, "DEV_GSI/conditions").exists());
  }

  @Test
  public void htmlPageUploadedFromItsContextMenu() throws Exception {
    IFile page = file("Demo/Demo.html");
    // The page is created in the workspace with force set, so the upload has a real file to pick
    // up.
    page.create(new ByteArrayInputStream("<html>Demo</html>".getBytes(StandardCharsets.UTF_8)), true, null);
    // the upload takes its file from the selection of the menu item that triggers it
    TestUtils.ui(() -> {
      // A real pop-up menu item serves as the trigger; the menu is disposed in finally so no
      // widget outlives the test.
      Menu menu = new Menu(PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell(), SWT.POP_UP);
      try {
        upload(page, new MenuItem(menu, SWT.PUSH));
      } finally {
        menu.dispose();
      }
    });
    // The upload lands under fesa/classes inside the folder named by the fesa.upload.folder system
    // property, and its content must arrive byte for byte.
    File uploaded = new File(System.getProperty("fesa.upload.folder"), "fesa/classes/Demo.html");
    assertEquals("<html>Demo</html>",
        new String(Files.readAllBytes(uploaded.toPath()), StandardCharsets.UTF_8));
    assertTrue(log.contains("Demo.html to https://dav.lab.example/dav/fesa/classes/ successful."));
  }

  @Test
  public void htmlPageUploadedFromTheBrowserShowingIt() throws Exception {
    IFile page = file("Demo/Shown.html");
    page.create(new ByteArrayInputStream("<html>Shown</html>".getBytes(StandardCharsets.UTF_8)), true, null);
    // run without a trigger (e.g. from a key binding) it finds no file
    execute(COMMANDS + "upload", null, page);
    // from elsewhere than a menu item the file is the one the active editor (the internal browser) shows
    TestUtils.ui(() -> {
      IWorkbenchWindow window = PlatformUI.getWorkbench().getWorkbenchWindows()[0];
      try {
        // Opens the internal browser editor on the page's file URL with the title "Shown", making
        // it the active editor the handler falls back to.
        window.getActivePage().openEditor(new WebBrowserEditorInput(page.getLocationURI().toURL(), 0, "Shown"),
            WebBrowserEditor.WEB_BROWSER_EDITOR_ID);
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
      // There is no selection, and the trigger is the shell rather than a menu item, so the
      // handler has to take its file from the active browser editor.
      upload(null, window.getShell());
    });
    assertTrue(log.contains("Shown.html to https://dav.lab.example/dav/fesa/classes/ successful."));
  }

  /** Runs the upload as the widget's event does, on the UI thread, the selection as the menu's */
  private static void upload(Object selection, Widget widget) {
    // The event carries only its widget, which is what the handler inspects to choose between the
    // menu selection and the active editor.
    Event trigger = new Event();
    trigger.widget = widget;
    IHandlerService handlers = PlatformUI.getWorkbench().getService(IHandlerService.class);
    // The context wraps a snapshot of the current workbench context; the menu selection is added
    // only when one is given, so otherwise lookups fall through to the snapshot and the active
    // part.
    IEvaluationContext context = new EvaluationContext(handlers.createContextSnapshot(false), new Object());
    if (selection != null) {
      context.addVariable(ISources.ACTIVE_MENU_SELECTION_NAME, new StructuredSelection(selection));
    }
    try {
      // The handler runs synchronously with this event and context; checked exceptions are wrapped
      // because the helper is called from inside UI-thread lambdas.
      handlers.executeCommandInContext(new ParameterizedCommand(PlatformUI.getWorkbench()
          .getService(ICommandService.class).getCommand(COMMANDS + "upload"), null), trigger, context);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
