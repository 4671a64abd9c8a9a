/*
 * Runs the context-menu actions of the class design tree of the Demo project and checks the
 * resulting XML through XPath queries on the editor's document. openDesign gives each test a fresh
 * import and an open editor, and closeAll closes the editors afterwards. A wizard opened by an
 * action is answered by a handler passed to whenDialog before runMenuItem starts the action; the
 * handler reads what the wizard offers, makes a choice and presses Finish or Cancel. Most results
 * are checked in the editor's model, and once on disk through the validator after a save.
 */
package cern.fesa.plugin.editor.internal.nodeaction;

import static cern.fesa.plugin.editor.EditorTestUtils.closeEditors;
import static cern.fesa.plugin.editor.EditorTestUtils.contextMenu;
import static cern.fesa.plugin.editor.EditorTestUtils.find;
import static cern.fesa.plugin.editor.EditorTestUtils.node;
import static cern.fesa.plugin.editor.EditorTestUtils.nodes;
import static cern.fesa.plugin.editor.EditorTestUtils.open;
import static cern.fesa.plugin.editor.EditorTestUtils.press;
import static cern.fesa.plugin.editor.EditorTestUtils.runMenuItem;
import static cern.fesa.plugin.editor.EditorTestUtils.select;
import static cern.fesa.plugin.editor.EditorTestUtils.texts;
import static cern.fesa.plugin.editor.EditorTestUtils.whenDialog;
import static cern.fesa.plugin.editor.EditorTestUtils.wizardPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cern.fesa.control.validation.Validator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.plugin.editor.FesaEditor;
import cern.fesa.plugin.test.LogCapture;
import cern.fesa.plugin.test.TestUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * The actions of the context menu of the design tree of a class design.
 */
public class NodeActionTest {

  @Rule
  public LogCapture log = new LogCapture();

  /**
   * Set anew before each test by openDesign; attribute reads from its document.
   */
  private FesaEditor editor;

  @Before
  public void openDesign() throws Exception {
    TestUtils.importProjects("Demo");
    // The cast requires the editor opened for the design to be a FesaEditor, whose document the
    // XPath helpers query.
    editor = (FesaEditor) open(TestUtils.file("Demo/src/Demo.design"), null);
  }

  @After
  public void closeAll() {
    closeEditors();
  }

  @Test
  public void exposeFieldAddsAPropertyReferringToIt() throws Exception {
    // Exposing voltage creates an acquisition property Voltage, named from the field with a
    // capital letter, with one value item referring to the field and a get server action
    // GetVoltage.
    runMenuItem(editor, "Expose field(s) as property", node(editor, "//field[@name='voltage']"));
    String property = "//acquisition/GSI-Acquisition-Property[@name='Voltage']";
    assertEquals("false", attribute(property, "cycle-bound"));
    assertEquals("voltage", attribute(property + "/value-item/data-field-ref", "field-name-ref"));
    assertEquals(1, nodes(editor, property + "/value-item").size());
    assertEquals("GetVoltage", attribute(property + "//server-action-ref", "server-action-name-ref"));
    assertEquals(1, nodes(editor, "//actions/get-server-action[@name='GetVoltage']").size());
    // A second run on the same field must add nothing: the log reports it and exactly one element
    // of any kind is named Voltage.
    runMenuItem(editor, "Expose field(s) as property", node(editor, "//field[@name='voltage']"));
    assertTrue(log.contains("Property is already created."));
    assertEquals(1, nodes(editor, "//*[@name='Voltage']").size());
    // a configuration field is neither multiplexed nor cycle-bound
    runMenuItem(editor, "Expose field(s) as property", node(editor, "//field[@name='address']"));
    assertEquals("address", attribute("//GSI-Acquisition-Property[@name='Address']/value-item/data-field-ref",
        "field-name-ref"));
    assertEquals(1, nodes(editor, "//GSI-Acquisition-Property[@name='Address']/value-item").size());
    // Saving writes the model to Demo.design, so the validator, which reads the file by its path,
    // sees the new properties; an empty error list means the design is valid.
    TestUtils.ui(() -> editor.doSave(new NullProgressMonitor()));
    File design = TestUtils.file("Demo/src/Demo.design").getLocation().toFile();
    assertEquals(Collections.emptyList(), new Validator().validate(new FesaDocument(design.getPath()), false));
  }

  @Test
  public void insertFieldsAddsItemsToThePropertiesOfTheirCategory() throws Exception {
    List<String> offered = new ArrayList<String>();
    // The fields are inserted one after the other, each with its own handler set up before the
    // menu action; what both runs offer is gathered in one list.
    for (String field : new String[] {"samples", "current"}) {
      whenDialog(WizardDialog.class, shell -> {
        offered.addAll(Arrays.asList(find(wizardPage(shell), org.eclipse.swt.widgets.List.class).get(0)
            .getItems()));
        press(shell, "Finish");
      });
      runMenuItem(editor, "Insert field(s) in property", node(editor, "//field[@name='" + field + "']"));
    }
    // samples was offered only the Acquisition property and current only the Current property, one
    // property per run.
    assertEquals(Arrays.asList("Acquisition", "Current"), offered);
    // The item inserted for samples is an int32_t array with direction OUT.
    assertEquals("int32_t", attribute("//acquisition-property/value-item[@name='samples']/array", "type"));
    assertEquals("OUT", attribute("//acquisition-property/value-item[@name='samples']", "direction"));
    // Current refers to current already
    assertTrue(log.contains("A value-item named current already exists in property Current."));
    // The setting property still holds a single value item, so the duplicate was not added.
    assertEquals(1, nodes(editor, "//setting-property/value-item").size());
    // no property of the field's category: Finish inserts nothing and closes
    TestUtils.ui(() -> node(editor, "//device-interface/setting").removeChild(node(editor, "//setting-property")));
    AtomicBoolean finished = new AtomicBoolean();
    whenDialog(WizardDialog.class, shell -> {
      try {
        press(shell, "Finish");
        // Read inside the handler, right after Finish; the finally presses Cancel only if Finish
        // left the wizard open, so the dialog closes either way.
        finished.set(shell.isDisposed());
      } finally {
        if (!shell.isDisposed()) {
          press(shell, "Cancel");
        }
      }
    });
    runMenuItem(editor, "Insert field(s) in property", node(editor, "//field[@name='current']"));
    // True only if Finish closed the wizard although there was nothing to insert.
    assertTrue(finished.get());
  }

  @Test
  public void insertReferencesOffersTheFieldsThatFitTheProperty() throws Exception {
    List<String> offered = new ArrayList<String>();
    whenDialog(WizardDialog.class, shell -> {
      org.eclipse.swt.widgets.List fields = find(wizardPage(shell), org.eclipse.swt.widgets.List.class)
          .get(0);
      offered.addAll(Arrays.asList(fields.getItems()));
      // SWT's List.select sends no selection event, so the select helper is called on the list
      // afterwards; index 0 is address, the first field offered.
      fields.select(0);
      select(fields);
      press(shell, "Finish");
    });
    runMenuItem(editor, "Insert References...", node(editor, "//acquisition-property"));
    // Configuration and acquisition fields are offered, each labelled with its category, in this
    // order.
    assertEquals(Arrays.asList("address (configuration)", "voltage (acquisition)", "samples (acquisition)"),
        offered);
    assertEquals("address", attribute("//acquisition-property/value-item[@name='address']/data-field-ref",
        "field-name-ref"));
    // a signed type holding the values of the field's type (uint16_t)
    assertEquals("int32_t", attribute("//acquisition-property/value-item[@name='address']/scalar", "type"));
    // With two property nodes selected the action is not in the menu, so it works on a single
    // property only.
    assertFalse(texts(contextMenu(editor, node(editor, "//acquisition-property"),
        node(editor, "//setting-property"))).contains("Insert References..."));
  }

  @Test
  public void minMaxUnitsOnlyForScalarNumericSettingItems() throws Exception {
    // Run on current, the only value item of the setting property; it adds min, max and units
    // items named by suffixing that name.
    runMenuItem(editor, "Insert Min/Max/Units", node(editor, "//setting-property/value-item"));
    List<String> items = new ArrayList<String>();
    // Collects each child of the setting property that has a value-item-ref child, as element name
    // and name attribute, in document order.
    nodes(editor, "//setting-property/*[value-item-ref]").forEach(item -> items.add(item.getNodeName() + " "
        + ((Element) item).getAttribute("name")));
    assertEquals(Arrays.asList("min-value-item current_min", "max-value-item current_max",
        "units-value-item current_units"), items);
    // The units item holds text, as a char array.
    assertEquals("char", attribute("//units-value-item/array", "type"));
    // The action does not appear in the menu of an acquisition value item.
    assertFalse(texts(contextMenu(editor, node(editor, "//acquisition-property/value-item")))
        .contains("Insert Min/Max/Units"));
  }

  @Test
  public void renameActionRenamesItsReferencesAndCppFiles() throws Exception {
    // The folder and sources are written with java.io, outside the workspace API, so refreshLocal
    // is needed for the project to see them before the rename.
    File folder = TestUtils.file("Demo/src/Demo/RealTime").getLocation().toFile();
    folder.mkdirs();
    for (String extension : new String[] {".cpp", ".h"}) {
      // The class name also appears inside the files; the member Measurements begins with Measure
      // but must be left as it is.
      Files.writeString(new File(folder, "Measure" + extension).toPath(), "class Measure { int Measurements; };\n");
    }
    TestUtils.file("Demo/src/Demo.design").getProject().refreshLocal(IResource.DEPTH_INFINITE, null);
    List<String> errors = new ArrayList<String>();
    whenDialog(WizardDialog.class, shell -> {
      Text name = find(wizardPage(shell), Text.class).get(0);
      // The page's error is read first with the current name Measure in the field, then after
      // typing GetCurrent, a name another action already has.
      errors.add(((WizardDialog) shell.getData()).getCurrentPage().getErrorMessage());
      name.setText("GetCurrent");
      errors.add(((WizardDialog) shell.getData()).getCurrentPage().getErrorMessage());
      name.setText("Acquire");
      press(shell, "Finish");
    });
    // Renames the design's first rt-action, which is Measure, as the first error message shows.
    runMenuItem(editor, "Rename Action...", node(editor, "//rt-action"));
    assertEquals(Arrays.asList("Action name: Measure already exists.",
        "Action name: GetCurrent already exists."), errors);
    assertEquals("Acquire", attribute("//rt-action", "name"));
    assertEquals("Acquire", attribute("//rt-action-ref", "rt-action-name-ref"));
    // Only the whole word Measure is replaced: Measurements stays, and the file itself is renamed
    // to Acquire.
    assertEquals("class Acquire { int Measurements; };\n", Files.readString(new File(folder, "Acquire.h").toPath()));
    assertFalse(new File(folder, "Measure.cpp").exists());
    assertTrue(new File(folder, "Acquire.cpp").exists());
  }

  private String attribute(String xpath, String name) {
    // The cast expects the XPath to select an element of the editor's document.
    return ((Element) node(editor, xpath)).getAttribute(name);
  }
}
