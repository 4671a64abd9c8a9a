/*
 * Tests the FESA editors by opening files of the Demo and Demo_DU projects, which are imported
 * before each test, and closing every editor after it. Each test drives the design tree through
 * EditorTestUtils: the context menu, toolbar items and the search text. It then checks the edited
 * document by XPath, or the saved file's text.
 */
package cern.fesa.plugin.editor;

import static cern.fesa.plugin.editor.EditorTestUtils.closeEditors;
import static cern.fesa.plugin.editor.EditorTestUtils.contextMenu;
import static cern.fesa.plugin.editor.EditorTestUtils.find;
import static cern.fesa.plugin.editor.EditorTestUtils.node;
import static cern.fesa.plugin.editor.EditorTestUtils.nodes;
import static cern.fesa.plugin.editor.EditorTestUtils.open;
import static cern.fesa.plugin.editor.EditorTestUtils.page;
import static cern.fesa.plugin.editor.EditorTestUtils.pressToolItem;
import static cern.fesa.plugin.editor.EditorTestUtils.runMenuItem;
import static cern.fesa.plugin.editor.EditorTestUtils.texts;
import static cern.fesa.plugin.editor.EditorTestUtils.toolBarActions;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cern.fesa.control.configuration.LabParameters;
import cern.fesa.plugin.editor.internal.toolbar.CustomValidationAction;
import cern.fesa.plugin.editor.internal.toolbar.ExpandCollapseSelectedItemAction;
import cern.fesa.plugin.editor.internal.toolbar.PropertyInsertionAction;
import cern.fesa.plugin.test.TestUtils;

import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wst.sse.core.internal.provisional.text.IStructuredDocument;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMNode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Node;

/**
 * The FESA editors: one per kind of file, the actions of their design tree (search, expand/collapse, duplicate,
 * comment), formatting on saving.
 */
@SuppressWarnings("restriction")
public class FesaEditorTest {

  /**
   * Workspace path resolved through TestUtils.file.
   */
  private static final String DESIGN = "Demo/src/Demo.design";

  @Before
  public void importProjects() throws Exception {
    TestUtils.importProjects("Demo", "Demo_DU");
  }

  @After
  public void closeAll() throws Exception {
    // Editors close without saving. closeEditors also advances the generation counter, so a
    // whenDialog handler still polling stops.
    closeEditors();
  }

  @Test
  public void eachKindOfFileOpensInItsEditorWithItsToolbar() throws Exception {
    IFile instance = TestUtils.file("Demo_DU/src/test/fec01/DeviceData_Demo_DU.instance");
    // One row per kind of file: column 0 is the document, column 1 is its subset.
    String[][] files = {{DESIGN, "Demo/subset/DemoReadOnly.subset"}, {"Demo_DU/src/Demo_DU.deploy",
        "Demo_DU/subset/DemoReadOnly.deploysubset"}, {instance.getFullPath().toString(),
        "Demo_DU/src/test/fec01/subset/DemoReadOnly.instancesubset"}};
    Class<?>[] editors = {DesignClassEditor.class, SubsetClassEditor.class, DeployUnitEditor.class,
        SubsetDeployUnitEditor.class, InstantiationClassEditor.class, SubsetInstanceEditor.class};
    // i / 2 picks the row and i % 2 the column. For example, i = 3 gives files[1][1], the deploy
    // subset, expected in editors[3], SubsetDeployUnitEditor.
    for (int i = 0; i < 6; i++) {
      IFile file = TestUtils.file(files[i / 2][i % 2]);
      // Odd indices are subsets, made by copying the row's document, which was opened one step
      // earlier.
      if (i % 2 == 1) {
        // a subset: a copy of its document
        Files.createDirectories(file.getParent().getLocation().toFile().toPath());
        Files.copy(TestUtils.file(files[i / 2][0]).getLocation().toFile().toPath(),
            file.getLocation().toFile().toPath());
        // The copy is written through java.nio, outside the workspace API, so a refresh is needed
        // before the IFile can open in an editor.
        file.getProject().refreshLocal(IResource.DEPTH_INFINITE, null);
      }
      // The exact class is compared, so a subclass of the expected editor fails.
      assertSame(file.getName(), editors[i], open(file, null).getClass());
    }
    // Order matters here: the design toolbar and the instance toolbar differ only in their first
    // action.
    assertEquals(List.of(PropertyInsertionAction.class, ExpandCollapseSelectedItemAction.class),
        toolBarActions((FesaEditor) open(TestUtils.file(DESIGN), null)));
    assertEquals(List.of(CustomValidationAction.class, ExpandCollapseSelectedItemAction.class),
        toolBarActions((FesaEditor) open(instance, null)));
  }

  @Test
  public void searchSelectsTheFirstMatchAndEnterTheNext() throws Exception {
    FesaEditor editor = (FesaEditor) open(TestUtils.file(DESIGN), null);
    // Attribute matches in document order; the test needs at least two.
    List<Node> matches = nodes(editor, "//@*[contains(.,'GetAcquisition')]");
    TestUtils.ui(() -> {
      Text search = find(editor.getTableTreeViewer().getControl().getParent(), Text.class).get(0);
      // Typing alone selects the first match. The DefaultSelection event, as Enter sends it, moves
      // on to the next match.
      search.setText("GetAcquisition");
      assertSame(matches.get(0), editor.getTableTreeViewer().getStructuredSelection().getFirstElement());
      search.notifyListeners(SWT.DefaultSelection, new Event());
      assertSame(matches.get(1), editor.getTableTreeViewer().getStructuredSelection().getFirstElement());
      // no match keeps the selection
      search.setText("NoSuchThing");
      assertSame(matches.get(1), editor.getTableTreeViewer().getStructuredSelection().getFirstElement());
    });
  }

  @Test
  public void expandCollapseTogglesTheSelectedItem() throws Exception {
    FesaEditor editor = (FesaEditor) open(TestUtils.file(DESIGN), null);
    Node data = node(editor, "/equipment-model/data");
    // Holders let the lambdas run on the UI thread and hand their values back to the test thread.
    AtomicBoolean expanded = new AtomicBoolean();
    List<String> menu = texts(contextMenu(editor, data));
    TestUtils.ui(() -> expanded.set(editor.getTableTreeViewer().getExpandedState(data)));
    // The menu offers the opposite of the node's current state.
    assertTrue(menu.contains(expanded.get() ? "Collapse" : "Expand"));
    // The toolbar toggles once, then the menu item toggles back, so both paths are checked against
    // the starting state.
    pressToolItem(editor, ExpandCollapseSelectedItemAction.class);
    TestUtils.ui(() -> assertEquals(!expanded.get(), editor.getTableTreeViewer().getExpandedState(data)));
    runMenuItem(editor, expanded.get() ? "Expand" : "Collapse", data);
    TestUtils.ui(() -> assertEquals(expanded.get(), editor.getTableTreeViewer().getExpandedState(data)));
  }

  @Test
  public void duplicateCopiesTheElementAfterItOnlyWhereTheSchemaAllowsIt() throws Exception {
    FesaEditor editor = (FesaEditor) open(TestUtils.file(DESIGN), null);
    runMenuItem(editor, "Duplicate", node(editor, "//constant[@name='BLOCK']"));
    assertEquals(2, nodes(editor, "//constant[@name='BLOCK']").size());
    // Together with the count of two, this checks that the third constant is named BLOCK, the
    // position the test expects the copy in.
    assertEquals("BLOCK", ((org.w3c.dom.Element) node(editor, "//constant[3]")).getAttribute("name"));
    // The schema allows neither a second information element nor a second root, so Duplicate is
    // disabled on both.
    assertFalse(enabled(contextMenu(editor, node(editor, "/equipment-model/information")), "Duplicate"));
    assertFalse(enabled(contextMenu(editor, node(editor, "/equipment-model")), "Duplicate"));
  }

  @Test
  public void toggleCommentCommentsAndUncommentsButNotBothAtOnce() throws Exception {
    FesaEditor editor = (FesaEditor) open(TestUtils.file(DESIGN), null);
    runMenuItem(editor, "Toggle Comment", node(editor, "//constant[@name='UNIT']"));
    // Commenting removes the element and leaves its markup inside a comment under defines.
    assertTrue(nodes(editor, "//constant[@name='UNIT']").isEmpty());
    Node comment = node(editor, "//defines/comment()");
    assertTrue(comment.getNodeValue().contains("<constant name=\"UNIT\""));
    // A selection mixing a comment and an element disables the item.
    assertFalse(enabled(contextMenu(editor, comment, node(editor, "//constant[1]")), "Toggle Comment"));
    runMenuItem(editor, "Toggle Comment", comment);
    assertEquals(1, nodes(editor, "//constant[@name='UNIT']").size());
  }

  @Test
  public void designIsFormattedOnSavingWhenThePreferenceAsksForIt() throws Exception {
    FesaEditor editor = (FesaEditor) open(TestUtils.file(DESIGN), null);
    // The preference is static and shared, so the finally block restores it for other tests.
    LabParameters.FORMAT_DESIGN_DOCUMENTS_ON_SAVE = true;
    try {
      TestUtils.ui(() -> {
        IStructuredDocument text = ((IDOMNode) editor.getTableTreeViewer().getInput()).getStructuredDocument();
        int unit = text.get().indexOf("<constant name=\"UNIT\"");
        // line is the start of UNIT's line. The replace removes only its indentation: for "\n
        // <constant", unit - line is 4 and the four spaces go.
        int line = text.get().lastIndexOf('\n', unit) + 1;
        try {
          text.replace(line, unit - line, "");
        } catch (BadLocationException e) {
          throw new IllegalStateException(e);
        }
        // Saving without a prompt triggers formatting, which is expected to restore UNIT's
        // indentation.
        page().saveEditor(editor, false);
      });
    } finally {
      LabParameters.FORMAT_DESIGN_DOCUMENTS_ON_SAVE = false;
    }
    String saved = Files.readString(TestUtils.file(DESIGN).getLocation().toFile().toPath());
    // Once formatted, UNIT is indented like its sibling BLOCK.
    assertEquals(indent(saved, "<constant name=\"BLOCK\""), indent(saved, "<constant name=\"UNIT\""));
  }

  /**
   * Returns the characters between the start of the line and the searched text. The text must be
   * present, or substring throws.
   */
  private static String indent(String text, String line) {
    int start = text.indexOf(line);
    return text.substring(text.lastIndexOf('\n', start) + 1, start);
  }

  /**
   * Gives the state of the last item with that text, and false when no item matches.
   */
  private static boolean enabled(List<MenuItem> items, String text) {
    AtomicBoolean enabled = new AtomicBoolean();
    TestUtils.ui(() -> items.stream().filter(item -> item.getText().replace("&", "").equals(text))
        .forEach(item -> enabled.set(item.getEnabled())));
    return enabled.get();
  }
}
