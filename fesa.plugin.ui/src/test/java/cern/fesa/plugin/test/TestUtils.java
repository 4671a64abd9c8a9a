package cern.fesa.plugin.test;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.ISources;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.handlers.IHandlerService;

import cern.fesa.plugin.job.BaseJob;

/**
 * Helpers of the plug-in's in-host tests.
 */
public final class TestUtils {

  private TestUtils() {
  }

  /**
   * Waits up to 60 s for the condition.
   * @param what what is waited for, for the failure message
   * @param condition the condition
   */
  public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 600; i++) {
      if (condition.getAsBoolean()) {
        return;
      }
      Thread.sleep(100);
    }
    fail("Timed out waiting for " + what);
  }

  /**
   * @return the text of the FESA console, empty when there is none
   */
  public static String fesaConsoleText() {
    for (IConsole console : ConsolePlugin.getDefault().getConsoleManager().getConsoles()) {
      if ("FESA".equals(console.getName())) {
        return ((MessageConsole) console).getDocument().get();
      }
    }
    return "";
  }

  /**
   * Copies projects of the test workspace (fesa-library/src/test/resources/workspace, named by the system property
   * fesa.testdata) into the Eclipse workspace, replacing existing ones, and opens them.
   * @param names project names, e.g. "Demo", "Demo_DU"
   * @return the projects
   */
  public static List<IProject> importProjects(String... names) throws IOException, CoreException {
    IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
    List<IProject> projects = new ArrayList<IProject>();
    for (String name : names) {
      IProject project = root.getProject(name);
      if (project.exists()) {
        project.delete(true, true, null);
      }
      copy(new File(System.getProperty("fesa.testdata"), name).toPath(), root.getLocation().append(name).toFile().toPath());
      project.create(null);
      project.open(null);
      project.refreshLocal(IResource.DEPTH_INFINITE, null);
      projects.add(project);
    }
    return projects;
  }

  private static void copy(Path source, Path target) throws IOException {
    try (Stream<Path> files = Files.walk(source)) {
      for (Path file : (Iterable<Path>) files::iterator) {
        Path copy = target.resolve(source.relativize(file).toString());
        if (Files.isDirectory(file)) {
          Files.createDirectories(copy);
        } else {
          Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }

  /**
   * @param path a workspace path, e.g. "Demo/src/Demo.design"
   * @return the workspace file
   */
  public static IFile file(String path) {
    return ResourcesPlugin.getWorkspace().getRoot().getFile(new org.eclipse.core.runtime.Path(path));
  }

  /**
   * Runs a command as from the FESA context menu on the selected resources, on the UI thread, and waits for the
   * FESA jobs it schedules.
   * @param commandId the command
   * @param parameters its parameters, may be null
   * @param selection the selected resources
   * @return what the handler returned
   */
  public static Object execute(String commandId, Map<String, String> parameters, Object... selection)
      throws Exception {
    AtomicReference<Object> result = new AtomicReference<Object>();
    AtomicReference<Exception> failure = new AtomicReference<Exception>();
    Display.getDefault().syncExec(() -> {
      try {
        ICommandService commands = PlatformUI.getWorkbench().getService(ICommandService.class);
        IHandlerService handlers = PlatformUI.getWorkbench().getService(IHandlerService.class);
        ParameterizedCommand command = ParameterizedCommand.generateCommand(commands.getCommand(commandId), parameters);
        IEvaluationContext context = new EvaluationContext(handlers.createContextSnapshot(false), new Object());
        StructuredSelection menuSelection = new StructuredSelection(selection);
        context.addVariable(ISources.ACTIVE_MENU_SELECTION_NAME, menuSelection);
        context.addVariable(ISources.ACTIVE_CURRENT_SELECTION_NAME, menuSelection);
        result.set(handlers.executeCommandInContext(command, null, context));
      } catch (Exception e) {
        failure.set(e);
      }
    });
    if (failure.get() != null) {
      throw failure.get();
    }
    joinFesaJobs();
    return result.get();
  }

  /**
   * Waits until no FESA job is scheduled or running.
   */
  public static void joinFesaJobs() throws InterruptedException {
    waitFor("the FESA jobs", () -> {
      for (Job job : Job.getJobManager().find(null)) {
        if (job instanceof BaseJob) {
          return false;
        }
      }
      return true;
    });
  }

  /**
   * Runs the code on the UI thread.
   */
  public static void ui(Runnable code) {
    Display.getDefault().syncExec(code);
  }

  /**
   * @return the titles of the open editors
   */
  public static List<String> editorTitles() {
    List<String> titles = new ArrayList<String>();
    ui(() -> {
      for (org.eclipse.ui.IEditorReference editor : PlatformUI.getWorkbench().getWorkbenchWindows()[0]
          .getActivePage().getEditorReferences()) {
        titles.add(editor.getTitle());
      }
    });
    return titles;
  }

  /**
   * @param values key, value, key, value...
   * @return the command parameters
   */
  public static Map<String, String> parameters(String... values) {
    Map<String, String> parameters = new java.util.HashMap<String, String>();
    for (int i = 0; i < values.length; i += 2) {
      parameters.put(values[i], values[i + 1]);
    }
    return parameters;
  }
}
