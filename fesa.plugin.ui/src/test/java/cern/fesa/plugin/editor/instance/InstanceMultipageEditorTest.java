/*
 * Drives the graphical instance editor through its widgets. It opens the Demo_DU instance file,
 * types a thread priority, selects device PS01 in a tree, picks its timing domain and saves. After
 * the save it waits for the jobs, reads the file from disk and checks the XML and the validation
 * line in the log. The icon of the first tree item is kept so that, after the editors are closed,
 * the test can check it was disposed. item walks a tree depth first and fires Expand before
 * expanding each item; event wraps an item for these notifications.
 */
package cern.fesa.plugin.editor.instance;

import static cern.fesa.plugin.editor.EditorTestUtils.closeEditors;
import static cern.fesa.plugin.editor.EditorTestUtils.find;
import static cern.fesa.plugin.editor.EditorTestUtils.open;
import static cern.fesa.plugin.editor.EditorTestUtils.page;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cern.fesa.plugin.test.LogCapture;
import cern.fesa.plugin.test.TestUtils;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

/**
 * The instance editor's GUI page: edits of the unit are saved to the file, which is then validated.
 */
public class InstanceMultipageEditorTest {

  @Rule
  public LogCapture log = new LogCapture();

  @After
  public void closeAll() {
    closeEditors();
  }

  @Test
  public void guiEditsAreSavedAndValidated() throws Exception {
    TestUtils.importProjects("Demo", "Demo_DU");
    IFile file = TestUtils.file("Demo_DU/src/test/fec01/DeviceData_Demo_DU.instance");
    IEditorPart editor = open(file, "cern.fesa.plugin.editor.instantiationClassGraphicalEditor");
    List<Image> icons = new ArrayList<Image>();
    TestUtils.ui(() -> {
      // Controls are collected from the whole workbench shell in the order find returns them; the
      // index of the label reading server is the anchor from which the next Text is taken.
      List<Control> controls = find(page().getWorkbenchWindow().getShell(), Control.class);
      // the priority field follows the name of its thread
      int server = controls.indexOf(controls.stream()
          .filter(control -> control instanceof Label && "server".equals(((Label) control).getText()))
          .findFirst().get());
      ((Text) controls.subList(server, controls.size()).stream().filter(control -> control instanceof Text)
          .findFirst().get()).setText("25");
      // the timing domain of the device selected in the tree
      for (Tree tree : find(page().getWorkbenchWindow().getShell(), Tree.class)) {
        TreeItem device = item(tree, tree.getItems(), "PS01");
        if (device != null) {
          // Recorded only for a tree that holds PS01, before the selection changes; the final
          // assertion expects this image to be disposed once the editors are closed.
          icons.add(tree.getItems()[0].getImage());
          tree.setSelection(device);
          // SWT's setSelection sends no Selection event, so the listeners are notified by hand,
          // with the device as the event item.
          tree.notifyListeners(SWT.Selection, event(device));
        }
      }
      // The first Combo in the shell is taken as the timing domain of the selected device; its six
      // offered domains are checked before ESR is chosen.
      Combo timingDomain = find(page().getWorkbenchWindow().getShell(), Combo.class).get(0);
      assertArrayEquals(new String[] {"SIS18", "SIS100", "ESR", "CRYRING", "UNILAC", "HEBT"},
          timingDomain.getItems());
      timingDomain.setText("ESR");
      // The two edits make the editor dirty; saving without asking the user (false) must clear
      // that state.
      assertTrue(editor.isDirty());
      page().saveEditor(editor, false);
      assertFalse(editor.isDirty());
    });
    // Waits for the jobs started after the save, so the file on disk and the validation message in
    // the log are final before they are read.
    TestUtils.joinFesaJobs();
    String saved = Files.readString(file.getLocation().toFile().toPath());
    assertTrue(saved, saved.contains("<thread name=\"server\" priority=\"25\"/>"));
    // (?s) lets .* cross line breaks, so the ESR timing domain must come after the PS01 instance
    // opens and before any later PS02; the change went into PS01.
    assertTrue(saved,
        saved.matches("(?s).*<device-instance name=\"PS01\">.*<timingDomain value=\"ESR\"/>.*PS02.*"));
    assertTrue(log.contains("DeviceData_Demo_DU.instance is valid"));
    closeEditors();
    assertTrue(icons.get(0).isDisposed());
  }

  /** @return the item of that text, expanding the items on the way as a click does */
  private static TreeItem item(Tree tree, TreeItem[] items, String text) {
    for (TreeItem item : items) {
      if (text.equals(item.getText())) {
        return item;
      }
      // Expand is sent before setExpanded so that listeners can fill the children, as a click
      // would; an item whose subtree lacks the text stays expanded.
      tree.notifyListeners(SWT.Expand, event(item));
      item.setExpanded(true);
      TreeItem found = item(tree, item.getItems(), text);
      if (found != null) {
        return found;
      }
    }
    // null when nothing at this level or below matches; the caller then skips that tree.
    return null;
  }

  private static Event event(TreeItem item) {
    // Only the item is set; every other Event field keeps its default.
    Event event = new Event();
    event.item = item;
    return event;
  }
}
