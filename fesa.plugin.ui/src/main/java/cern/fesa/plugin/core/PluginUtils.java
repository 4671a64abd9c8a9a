package cern.fesa.plugin.core;

import cern.fesa.control.release.ReleaseEnvironment;
import cern.fesa.control.repository.RepositoryManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.type.FileType;
import cern.fesa.plugin.view.BrowserView;
import cern.fesa.plugin.view.ConsoleView;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.ide.IDE;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers of the plug-in: from workspace files to FESA documents and back, editors, browser, console.
 */
public final class PluginUtils {

  private static final Logger LOGGER = LoggerFactory.getLogger(PluginUtils.class);

  /** The colours of the release environments */
  public static final RGB ENV_DEVELOPMENT_COLOR = new RGB(214, 240, 214);
  public static final RGB ENV_INTEGRATION_COLOR = new RGB(250, 244, 200);
  public static final RGB ENV_INUSE_COLOR = new RGB(252, 222, 190);
  public static final RGB ENV_PRODUCTION_COLOR = new RGB(250, 205, 205);

  private PluginUtils() {
  }

  /**
   * @return the FESA document of a workspace file
   */
  public static FesaDocument toFesaDocument(IFile file) {
    return new FesaDocument(file.getLocationURI());
  }

  /**
   * @return the workspace file of a FESA document, null when it is outside the workspace
   */
  public static IFile getIFile(FesaDocument document) {
    return ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(new Path(document.getAbsolutePath()));
  }

  /**
   * @return the workspace file of a FESA document, null when it is outside the workspace
   */
  public static IFile convertFesaDocumentToIFile(FesaDocument document) {
    return getIFile(document);
  }

  /**
   * @return the workspace project holding the document, null when there is none
   */
  public static IProject getProject(FesaDocument document) {
    IFile file = getIFile(document);
    return file == null ? null : file.getProject();
  }

  /**
   * @param instance an instance in &lt;project&gt;/src/test/&lt;FEC&gt;
   * @return the deploy unit it instantiates, &lt;project&gt;/src/&lt;deploy unit&gt;.deploy, null if unknown
   */
  public static FesaDocument getDeployUnitForInstance(FesaDocument instance) {
    try {
      InstantiationClass entity = instance.read();
      return new FesaDocument(instance.getProjectPath() + File.separator + "src" + File.separator
          + entity.getDeployUnitName() + ".deploy");
    } catch (Exception e) {
      LOGGER.error("No deploy unit for {}: {}", instance.getName(), e.getMessage());
      return null;
    }
  }

  /**
   * @return the FEC folder holding the instance
   */
  public static File getFECDirectoryForInstance(FesaDocument instance) {
    return instance.getAbsoluteFile().getParentFile();
  }

  /**
   * @return the instance file of the deploy-unit project for the FEC
   */
  public static IFile getInstanceFile(String deployUnitName, String fecName, String instanceFileName) {
    return ResourcesPlugin.getWorkspace().getRoot().getProject(deployUnitName).getFolder("src").getFolder("test")
        .getFolder(fecName).getFile(instanceFileName);
  }

  /**
   * @return the class design or deploy unit of the project, null when it has none or it cannot be read
   */
  public static FesaEntity getFesaEntityFromProject(IProject project) {
    FesaDocument document = getFesaDocumentFromProject(project);
    try {
      return document == null ? null : document.read();
    } catch (Exception e) {
      LOGGER.error("Could not read {}: {}", document.getName(), e.getMessage());
      return null;
    }
  }

  /**
   * @return the project's document src/&lt;project&gt;.design or .deploy (else the first of src), null if none
   */
  public static FesaDocument getFesaDocumentFromProject(IProject project) {
    IFolder src = project.getFolder("src");
    for (String extension : new String[] {".design", ".deploy"}) {
      if (src.getFile(project.getName() + extension).exists()) {
        return toFesaDocument(src.getFile(project.getName() + extension));
      }
    }
    try {
      if (src.exists()) {
        for (IResource member : src.members()) {
          if ("design".equals(member.getFileExtension()) || "deploy".equals(member.getFileExtension())) {
            return toFesaDocument((IFile) member);
          }
        }
      }
    } catch (CoreException e) {
      LOGGER.error("Could not read the folder {}", src.getFullPath());
    }
    return null;
  }

  /**
   * @return true if the workspace has a project of that name
   */
  public static boolean workspaceContainsProject(String projectName) {
    return ResourcesPlugin.getWorkspace().getRoot().getProject(projectName).exists();
  }

  /**
   * @return the folder of the workspace project
   */
  public static File getWorkspaceProject(String projectName) {
    IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
    return root.getProject(projectName).getLocation().toFile();
  }

  /**
   * @return true if one of the files is a development (DEV) version
   */
  public static boolean containsDEVversion(List<IFile> files) {
    for (IFile file : files) {
      try {
        if (toFesaDocument(file).read().getVersion().isDev()) {
          return true;
        }
      } catch (Exception e) {
        LOGGER.warn("Could not read the version of {}: {}", file.getName(), e.getMessage());
      }
    }
    return false;
  }

  /**
   * Opens the file in the FESA editor of its kind.
   */
  public static void openInEditor(IFile file, FileType type) {
    openInEditor(file, "cern.fesa.plugin.editor." + (type == FileType.CLASS_FILE ? "designClassEditor"
        : type == FileType.DEPLOY_UNIT_FILE ? "deployUnitEditor" : "instantiationClassEditor"));
  }

  /**
   * Opens the file in the editor, on the UI thread.
   */
  public static void openInEditor(IFile file, String editorId) {
    Display.getDefault().asyncExec(() -> {
      try {
        IDE.openEditor(activePage(), file, editorId, true);
      } catch (PartInitException e) {
        LOGGER.error("Could not open " + file.getName(), e);
      }
    });
  }

  /**
   * Opens the URL in the workbench's browser.
   */
  public static void openUrl(String url, String title) {
    ServiceLocator.getService(BrowserView.class).open(url, title);
  }

  /**
   * Refreshes the workspace folders of the file's folder (the file itself if it is a folder).
   */
  public static void refreshDirectory(File file) throws CoreException {
    File folder = file.isDirectory() ? file : file.getParentFile();
    for (IContainer container : ResourcesPlugin.getWorkspace().getRoot().findContainersForLocationURI(folder.toURI())) {
      container.refreshLocal(IResource.DEPTH_INFINITE, null);
    }
  }

  /**
   * Prints validation results on the FESA console, each at its level.
   */
  public static void printValidationResultsToConsole(List<FesaDocumentError> results) {
    for (FesaDocumentError result : results) {
      switch (result.getLevel()) {
        case ERROR:
          LOGGER.error(result.getMessage());
          break;
        case WARNING:
          LOGGER.warn(result.getMessage());
          break;
        default:
          LOGGER.info(result.getMessage());
      }
    }
  }

  /**
   * Shows the release environment as the background colour of the FESA console.
   */
  public static void adaptGUISettingsPerEnvironment(ReleaseEnvironment environment) {
    RGB rgb = "Production".equals(environment.getName()) ? ENV_PRODUCTION_COLOR
        : "inUse".equals(environment.getName()) ? ENV_INUSE_COLOR
        : "Integration".equals(environment.getName()) ? ENV_INTEGRATION_COLOR : ENV_DEVELOPMENT_COLOR;
    Display.getDefault().asyncExec(() -> {
      for (IConsole console : ConsolePlugin.getDefault().getConsoleManager().getConsoles()) {
        if (ConsoleView.CONSOLE_NAME.equals(console.getName())) {
          ((MessageConsole) console).setBackground(new Color(Display.getDefault(), rgb));
        }
      }
    });
  }

  /**
   * Warns that a FESA tool is not supported on Windows.
   * @return true on Windows
   */
  public static boolean checkWindowsOS(String toolName, Shell shell, boolean showDialog) {
    if (!Platform.OS_WIN32.equals(Platform.getOS())) {
      return false;
    }
    String message = toolName + " is not supported on Windows: the FESA tools need Linux.";
    LOGGER.warn(message);
    if (showDialog) {
      Display.getDefault().syncExec(() -> MessageDialog.openWarning(
          shell != null ? shell : Display.getDefault().getActiveShell(), "FESA", message));
    }
    return true;
  }

  /**
   * Shares the projects in the source repository (a git repository each, see RepositoryManager).
   * @param projects projects, null entries are skipped
   */
  public static void openGitShareProjectWizard(IProject[] projects) {
    for (IProject project : projects) {
      if (project != null) {
        try {
          ServiceLocator.getService(RepositoryManager.class).share(project.getLocation().toFile(), project.getName());
          project.refreshLocal(IResource.DEPTH_INFINITE, null);
          LOGGER.info("Project {} shared in the repository", project.getName());
        } catch (Exception e) {
          LOGGER.error("Could not share project " + project.getName(), e);
        }
      }
    }
  }

  /**
   * Lays the control and its parents out anew.
   */
  public static void refreshControls(Control control) {
    for (Composite parent = control.getParent(); parent != null; parent = parent.getParent()) {
      parent.layout(true, true);
    }
  }

  /**
   * @return the active page of the workbench
   */
  public static IWorkbenchPage activePage() {
    IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
    return window == null ? PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage() : window.getActivePage();
  }
}
