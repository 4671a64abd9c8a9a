/*
 * Runs context-menu commands of the FESA editor on the imported class's design, which is opened
 * before each test and closed after it. One test checks that the documentation browser opens at an
 * anchor built from the selected node. The other checks that the conditions header is refused
 * while the class is not in the database. Once the design has been inserted through the database
 * client, the header is written and the conditions XML is uploaded unchanged into the store.
 */
package gsi.fesa.plugin.handler;

import static cern.fesa.plugin.editor.EditorTestUtils.closeEditors;
import static cern.fesa.plugin.editor.EditorTestUtils.node;
import static cern.fesa.plugin.editor.EditorTestUtils.open;
import static cern.fesa.plugin.editor.EditorTestUtils.page;
import static cern.fesa.plugin.editor.EditorTestUtils.runMenuItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cern.configdb.fesa.client.FesaDataManagementClient;
import cern.configdb.fesa.client.FesaDataManagementClient.DbEnvironment;
import cern.fesa.plugin.editor.FesaEditor;
import cern.fesa.plugin.test.LogCapture;
import cern.fesa.plugin.test.TestFiles;
import cern.fesa.plugin.test.TestUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.internal.browser.WebBrowserEditorInput;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * The commands of the context menu of the FESA editors: documentation, conditions of the class.
 */
@SuppressWarnings("restriction")
public class EditorHandlerTest {

  /**
   * Collects log output so the refusal message can be checked.
   */
  @Rule
  public LogCapture log = new LogCapture();

  /**
   * The editor opened on Demo.design before each test; every menu command in these tests runs
   * against it.
   */
  private FesaEditor editor;

  @Before
  public void openDesign() throws Exception {
    TestUtils.importProjects("Demo");
    editor = (FesaEditor) open(TestUtils.file("Demo/src/Demo.design"), null);
  }

  @After
  public void closeAll() {
    closeEditors();
  }

  @Test
  public void showHelpOpensTheDocumentationAtTheSelectedElement() throws Exception {
    // The selected node is the multiplexed attribute of setting-property, so the expected anchor
    // is the element name, '@' and the attribute name: "setting-property@multiplexed".
    runMenuItem(editor, "Show FESA Documentation", node(editor, "//setting-property/@multiplexed"));
    // The browser opens asynchronously, so the test polls until an editor with that title exists.
    TestUtils.waitFor("the documentation", () -> documentation() != null);
    assertTrue(documentation(), documentation()
        .endsWith("/7.4.0/xml/design/docgen/html/design-doc.html#setting-property@multiplexed"));
  }

  /** @return the URL the browser titled FESA Documentation shows, null if there is none */
  private static String documentation() {
    // A lambda cannot assign a local variable, so the URL found on the UI thread is passed back
    // through this holder; if several browsers carry the title, the last one listed wins.
    AtomicReference<String> url = new AtomicReference<String>();
    TestUtils.ui(() -> {
      for (IEditorReference browser : page().getEditorReferences()) {
        if ("FESA Documentation".equals(browser.getTitle())) {
          try {
            url.set(((WebBrowserEditorInput) browser.getEditorInput()).getURL().toString());
          } catch (PartInitException e) {
            throw new IllegalStateException(e);
          }
        }
      }
    });
    return url.get();
  }

  @Test
  public void conditionsOfTheClassGetTheirHeaderAndAreStoredOnceTheClassIsInTheDatabase() throws Exception {
    File store = TestFiles.emptyStore();
    // The class folder is derived from the parent of the header's path even though the header does
    // not exist yet; mkdirs makes sure the folder is there.
    File classFolder = TestUtils.file("Demo/src/Demo/DemoConditions.h").getLocation().toFile().getParentFile();
    classFolder.mkdirs();
    // A minimal conditions file for class Demo, version 1.0.0; the same text is later expected
    // verbatim in the store.
    Files.writeString(new File(classFolder, "DemoConditions.xml").toPath(),
        "<conditions class=\"Demo\" version=\"1.0.0\"/>");
    // //information merely gives the menu a selected node; the command acts on the editor's class
    // as a whole.
    runMenuItem(editor, "Generate Conditions Header", node(editor, "//information"));
    assertTrue(log.contains("is not a valid condition file or not in the condition database."));
    // The refusal must leave no header behind.
    assertFalse(new File(classFolder, "DemoConditions.h").exists());

    String design = Files.readString(TestUtils.file("Demo/src/Demo.design").getLocation().toFile().toPath());
    // Inserting the design into the development database is what turns the next run of the command
    // from a refusal into header generation.
    FesaDataManagementClient.getInstance(DbEnvironment.DEV_GSI).getDataManagementService()
        .insertClassDesign(design, "test", "x86_64");
    runMenuItem(editor, "Generate Conditions Header", node(editor, "//information"));
    assertTrue(Files.readString(new File(classFolder, "DemoConditions.h").toPath()).contains("namespace Demo"));
    // The upload must copy the XML unchanged into the conditions folder of the development
    // environment in the store.
    runMenuItem(editor, "Upload Conditions", node(editor, "//information"));
    assertEquals("<conditions class=\"Demo\" version=\"1.0.0\"/>",
        Files.readString(new File(store, "DEV_GSI/conditions/Demo.xml").toPath()));
  }
}
