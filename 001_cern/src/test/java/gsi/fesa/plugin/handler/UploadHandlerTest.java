package gsi.fesa.plugin.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cern.fesa.plugin.test.LogCapture;
import cern.fesa.plugin.test.TestUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.ISources;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.Rule;
import org.junit.Test;

/** An HTML page uploaded to the lab's web server (its stand-in) from its context menu (job H4). */
public class UploadHandlerTest {

  @Rule
  public LogCapture log = new LogCapture();

  @Test
  public void htmlPageUploadedFromItsContextMenu() throws Exception {
    IFile page = TestUtils.importProjects("Demo").get(0).getFile("Demo.html");
    page.create(new ByteArrayInputStream("<html>Demo</html>".getBytes(StandardCharsets.UTF_8)), true, null);

    AtomicReference<Exception> failure = new AtomicReference<Exception>();
    TestUtils.ui(() -> {
      // the upload reads its file from the selection of the menu item that triggers it
      Menu menu = new Menu(PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell(), SWT.POP_UP);
      try {
        IHandlerService handlers = PlatformUI.getWorkbench().getService(IHandlerService.class);
        IEvaluationContext context = new EvaluationContext(handlers.createContextSnapshot(false), new Object());
        context.addVariable(ISources.ACTIVE_MENU_SELECTION_NAME, new StructuredSelection(page));
        Event trigger = new Event();
        trigger.widget = new MenuItem(menu, SWT.PUSH);
        handlers.executeCommandInContext(new ParameterizedCommand(PlatformUI.getWorkbench()
            .getService(ICommandService.class).getCommand("cern.fesa.plugin.commands.upload"), null), trigger, context);
      } catch (Exception e) {
        failure.set(e);
      } finally {
        menu.dispose();
      }
    });
    if (failure.get() != null) {
      throw failure.get();
    }
    File uploaded = new File(System.getProperty("fesa.upload.folder"), "fesa/classes/Demo.html");
    assertEquals("<html>Demo</html>", new String(Files.readAllBytes(uploaded.toPath()), StandardCharsets.UTF_8));
    assertTrue(log.contains("Demo.html to https://dav.lab.example/dav/fesa/classes/ successful."));
  }
}
