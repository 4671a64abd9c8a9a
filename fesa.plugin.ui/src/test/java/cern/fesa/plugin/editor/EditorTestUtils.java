package cern.fesa.plugin.editor;

import cern.fesa.plugin.test.TestUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.w3c.dom.Node;

/**
 * Helpers of the editor tests: editors opened on files, their design tree's context menu, the dialogs actions
 * open.
 */
public final class EditorTestUtils {

  /** Counts the closings of the editors: the dialog handlers of a test end with them */
  private static volatile int generation;

  private EditorTestUtils() {
  }

  /**
   * Opens the file in its default editor (or the given one), on the UI thread.
   */
  public static IEditorPart open(IFile file, String editorId) {
    AtomicReference<IEditorPart> editor = new AtomicReference<IEditorPart>();
    TestUtils.ui(() -> {
      try {
        editor.set(editorId == null ? IDE.openEditor(page(), file, true)
            : IDE.openEditor(page(), file, editorId, true));
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    return editor.get();
  }

  /**
   * Closes every editor without saving.
   */
  public static void closeEditors() {
    generation++;
    TestUtils.ui(() -> page().closeAllEditors(false));
  }

  public static org.eclipse.ui.IWorkbenchPage page() {
    return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
  }

  /**
   * Selects the nodes in the design tree and opens its context menu (on the UI thread).
   * @return the menu items shown
   */
  public static List<MenuItem> contextMenu(FesaEditor editor, Node... nodes) throws InterruptedException {
    // the tree shows new nodes after a delayed refresh
    TestUtils.waitFor("the nodes in the design tree", () -> {
      AtomicReference<Integer> selected = new AtomicReference<Integer>();
      TestUtils.ui(() -> {
        editor.getTableTreeViewer().setSelection(new StructuredSelection(nodes));
        selected.set(editor.getTableTreeViewer().getStructuredSelection().size());
      });
      return selected.get() == nodes.length;
    });
    List<MenuItem> items = new ArrayList<MenuItem>();
    TestUtils.ui(() -> {
      Menu menu = editor.getTableTreeViewer().getControl().getMenu();
      menu.notifyListeners(SWT.Show, new Event());
      for (MenuItem item : menu.getItems()) {
        items.add(item);
      }
    });
    return items;
  }

  /**
   * @return the texts of the menu items, without mnemonics
   */
  public static List<String> texts(List<MenuItem> items) {
    List<String> texts = new ArrayList<String>();
    TestUtils.ui(() -> items.forEach(item -> texts.add(item.getText().replace("&", ""))));
    return texts;
  }

  /**
   * Runs the context menu item of that text on the nodes, on the UI thread (returning when the dialogs it opens
   * are closed).
   */
  public static void runMenuItem(FesaEditor editor, String text, Node... nodes) throws InterruptedException {
    List<MenuItem> items = contextMenu(editor, nodes);
    TestUtils.ui(() -> {
      for (MenuItem item : items) {
        if (item.getText().replace("&", "").equals(text)) {
          select(item);
          return;
        }
      }
      throw new IllegalStateException("No menu item " + text + " in " + texts(items));
    });
  }

  /** Sends a selection to the widget, as a click does, and lets the workbench catch up */
  public static void select(Widget widget) {
    Display display = widget.getDisplay();
    widget.notifyListeners(SWT.Selection, new Event());
    while (display.readAndDispatch()) {
      // the pending work (e.g. the refresh of the design tree)
    }
  }

  /**
   * Has the next dialog of that class that opens handled by the code, on the UI thread. Call it before what
   * opens the dialog.
   */
  public static void whenDialog(Class<? extends Window> type, Consumer<Shell> code) {
    Display display = Display.getDefault();
    int registered = generation;
    Runnable poll = new Runnable() {
      @Override
      public void run() {
        if (registered != generation) {
          return;
        }
        for (Shell shell : display.getShells()) {
          if (shell.isVisible() && type.isInstance(shell.getData())) {
            code.accept(shell);
            return;
          }
        }
        display.timerExec(100, this);
      }
    };
    display.asyncExec(() -> display.timerExec(100, poll));
  }

  /**
   * @return the controls of that class under the control, depth first
   */
  public static <T extends Control> List<T> find(Control control, Class<T> type) {
    List<T> found = new ArrayList<T>();
    if (type.isInstance(control)) {
      found.add(type.cast(control));
    }
    if (control instanceof Composite) {
      for (Control child : ((Composite) control).getChildren()) {
        found.addAll(find(child, type));
      }
    }
    return found;
  }

  /**
   * Presses the button of that label (without mnemonic) in the shell.
   */
  public static void press(Shell shell, String label) {
    for (org.eclipse.swt.widgets.Button button : find(shell, org.eclipse.swt.widgets.Button.class)) {
      if (button.getText().replace("&", "").equals(label)) {
        select(button);
        return;
      }
    }
    throw new IllegalStateException("No button " + label);
  }

  /**
   * @return the nodes of the edited document at the XPath
   */
  public static List<Node> nodes(FesaEditor editor, String xpath) {
    List<Node> nodes = new ArrayList<Node>();
    TestUtils.ui(() -> {
      try {
        nodes.addAll(editor.getFesaEntity().getNodes(xpath));
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    return nodes;
  }

  /**
   * @return the first node of the edited document at the XPath
   */
  public static Node node(FesaEditor editor, String xpath) {
    return nodes(editor, xpath).get(0);
  }

  /**
   * Presses the tool item of the action of that class on the design page (returning when the dialogs it opens
   * are closed).
   */
  public static void pressToolItem(FesaEditor editor, Class<?> action) {
    TestUtils.ui(() -> {
      for (ToolBar bar : find(editor.getTableTreeViewer().getControl().getParent(), ToolBar.class)) {
        for (ToolItem item : bar.getItems()) {
          if (item.getData() instanceof ActionContributionItem
              && action.isInstance(((ActionContributionItem) item.getData()).getAction())) {
            select(item);
            return;
          }
        }
      }
      throw new IllegalStateException("No tool item " + action.getSimpleName());
    });
  }

  /**
   * @return the classes of the actions of the design page's toolbar
   */
  public static List<Class<?>> toolBarActions(FesaEditor editor) {
    List<Class<?>> actions = new ArrayList<Class<?>>();
    TestUtils.ui(() -> {
      for (ToolBar bar : find(editor.getTableTreeViewer().getControl().getParent(), ToolBar.class)) {
        for (ToolItem item : bar.getItems()) {
          if (item.getData() instanceof ActionContributionItem) {
            actions.add(((ActionContributionItem) item.getData()).getAction().getClass());
          }
        }
      }
    });
    return actions;
  }

  /**
   * @return the control of the current page of the wizard dialog of the shell
   */
  public static Composite wizardPage(Shell shell) {
    return (Composite) ((WizardDialog) shell.getData()).getCurrentPage().getControl();
  }
}
