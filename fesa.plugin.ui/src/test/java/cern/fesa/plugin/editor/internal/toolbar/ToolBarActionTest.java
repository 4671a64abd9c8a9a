/*
 * Exercises the toolbar buttons of the FESA editors: the property insertion wizard on the Demo
 * class design and the temporary validation rule dialog on the Demo_DU instance. Each test imports
 * its projects, opens the editor and sets up a dialog handler with whenDialog before pressToolItem
 * presses the button of the given action class. insertProperty steps through the wizard's two
 * pages and returns the fields it offered. The log rule collects the messages checked at the end,
 * and closeAll closes the editors after each test.
 */
package cern.fesa.plugin.editor.internal.toolbar;

import static cern.fesa.plugin.editor.EditorTestUtils.closeEditors;
import static cern.fesa.plugin.editor.EditorTestUtils.find;
import static cern.fesa.plugin.editor.EditorTestUtils.node;
import static cern.fesa.plugin.editor.EditorTestUtils.nodes;
import static cern.fesa.plugin.editor.EditorTestUtils.open;
import static cern.fesa.plugin.editor.EditorTestUtils.press;
import static cern.fesa.plugin.editor.EditorTestUtils.pressToolItem;
import static cern.fesa.plugin.editor.EditorTestUtils.select;
import static cern.fesa.plugin.editor.EditorTestUtils.whenDialog;
import static cern.fesa.plugin.editor.EditorTestUtils.wizardPage;
import static java.util.stream.Collectors.toList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cern.fesa.control.validation.Validator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.plugin.dialog.SelectTemporaryValidationRulesDialog;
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

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The toolbar actions of the FESA editors: insert a property into a class design, check a configuration field of
 * an instance with a temporary rule.
 */
public class ToolBarActionTest {

  @Rule
  public LogCapture log = new LogCapture();

  @After
  public void closeAll() {
    closeEditors();
  }

  @Test
  public void insertPropertyAddsItWithItsServerActionsAndTheChosenFields() throws Exception {
    TestUtils.importProjects("Demo");
    FesaEditor editor = (FesaEditor) open(TestUtils.file("Demo/src/Demo.design"), null);
    // the second insertion checks the design saved after the first
    for (String name : new String[] {"Power", "Limit"}) {
      // setting-property is chosen as the type, the loop's name as the name and index 0 of the
      // fields; current, a setting field, is the only one offered.
      assertEquals(Arrays.asList("current (setting)"), insertProperty(editor, "setting-property", name, 0));
      TestUtils.ui(() -> editor.doSave(new NullProgressMonitor()));
      // An absolute path, so the property must sit in the setting section of the device interface.
      String property =
          "/equipment-model/interface/device-interface/setting/setting-property[@name='" + name + "']";
      assertEquals("current", attribute(editor, property + "/value-item[@name='current']/data-field-ref",
          "field-name-ref"));
      assertEquals(1, nodes(editor, property + "/value-item").size());
      String ref = "server-action-name-ref";
      // For Power the expected actions are SetPower and GetPower; the set action uses the default
      // implementation.
      assertEquals("Set" + name, attribute(editor, property + "/set-action/server-action-ref", ref));
      assertEquals("Get" + name, attribute(editor, property + "/get-action/server-action-ref", ref));
      assertEquals("default",
          attribute(editor, "//set-server-action[@name='Set" + name + "']", "implementation"));
      assertEquals(1, nodes(editor, "//actions/get-server-action[@name='Get" + name + "']").size());
    }
    File design = TestUtils.file("Demo/src/Demo.design").getLocation().toFile();
    // Validated from the file after both saves; an empty list means no errors.
    assertEquals(Collections.emptyList(), new Validator().validate(new FesaDocument(design.getPath()), false));
  }

  @Test
  public void insertStatusPropertyAddsTheChosenFieldsToIt() throws Exception {
    TestUtils.importProjects("Demo");
    FesaEditor editor = (FesaEditor) open(TestUtils.file("Demo/src/Demo.design"), null);
    // Field index 1 of this wizard is voltage, as the check below shows.
    insertProperty(editor, "GSI-Status-Property", "Status", 1);
    assertEquals("voltage", attribute(editor, "//GSI-Status-Property[@name='Status']/value-item[@name='voltage']"
        + "/data-field-ref", "field-name-ref"));
  }

  @Test
  public void insertPropertyOnlyOnAValidClassDesign() throws Exception {
    TestUtils.importProjects("Demo");
    FesaEditor editor = (FesaEditor) open(TestUtils.file("Demo/src/Demo.design"), null);
    File design = TestUtils.file("Demo/src/Demo.design").getLocation().toFile();
    // Only the file on disk gets a version that is not a number; the action must still refuse to
    // open the wizard.
    Files.writeString(design.toPath(),
        Files.readString(design.toPath()).replace("<version>1.0.0", "<version>one"));
    AtomicBoolean opened = new AtomicBoolean();
    // If a wizard opens anyway, the handler records it and cancels it, so the flag and not an open
    // dialog reports the failure.
    whenDialog(WizardDialog.class, shell -> {
      opened.set(true);
      press(shell, "Cancel");
    });
    pressToolItem(editor, PropertyInsertionAction.class);
    assertFalse(opened.get());
    assertTrue(log.contains("Property insertion wizard can only be used on valid FESA class designs."));
  }

  @Test
  public void propertyTypesOfferedWhenTheEditedFesaVersionIsNoVersion() throws Exception {
    TestUtils.importProjects("Demo");
    FesaEditor editor = (FesaEditor) open(TestUtils.file("Demo/src/Demo.design"), null);
    // The text of fesa-version in the model becomes a word that is no version number.
    TestUtils.ui(() -> node(editor, "//fesa-version").getFirstChild().setNodeValue("seven"));
    List<String> labels = new ArrayList<String>();
    whenDialog(WizardDialog.class, shell -> {
      try {
        Combo types = find(wizardPage(shell), Combo.class).get(0);
        // Type 1 first, then 0; Combo.select sends no Modify event, so one is fired by hand for
        // the page to relabel its second button.
        for (int type : new int[] {1, 0}) {
          types.select(type);
          types.notifyListeners(SWT.Modify, new Event());
          labels.add(find(wizardPage(shell), Button.class).get(1).getText());
        }
      } finally {
        // In finally, so the wizard closes even if a lookup throws.
        press(shell, "Cancel");
      }
    });
    pressToolItem(editor, PropertyInsertionAction.class);
    // Type index 1 gives the label Multiplexed, index 0 gives Cycle-Bound.
    assertEquals(Arrays.asList("Multiplexed", "Cycle-Bound"), labels);
  }

  @Test
  public void temporaryValidationRuleReportsAFieldThatBreaksIt() throws Exception {
    TestUtils.importProjects("Demo", "Demo_DU");
    FesaEditor editor =
        (FesaEditor) open(TestUtils.file("Demo_DU/src/test/fec01/DeviceData_Demo_DU.instance"), null);
    // the rules -1 (no field chosen), 0 and 1, then again 0 and 1 with one more device of address 1
    int[] rules = {-1, 0, 1, 0, 1};
    // Five runs but four expected log lines with Device instances: the run with no field chosen
    // logs none of them.
    for (int run = 0; run < rules.length; run++) {
      int chosen = rules[run];
      // Before the fourth run PS01 is deep-copied and appended next to it, so the last two runs
      // see a third device with address 1.
      if (run == 3) {
        TestUtils.ui(() -> {
          Node device = node(editor, "//device-instance[@name='PS01']");
          device.getParentNode().appendChild(device.cloneNode(true));
        });
      }
      whenDialog(SelectTemporaryValidationRulesDialog.class, shell -> {
        List<Combo> combos = find(shell, Combo.class);
        // no field chosen first: nothing is checked
        combos.get(0).select(chosen < 0 ? -1 : 0);
        // The run with -1 uses rule 0 but no field; each other run uses its own rule index.
        combos.get(1).select(Math.max(chosen, 0));
        press(shell, "OK");
      });
      // Each press opens the dialog, which the handler above answers with the values of this run.
      pressToolItem(editor, CustomValidationAction.class);
    }
    // the devices' addresses differ (1 and 2), then one repeats beside another (1, 2, 1)
    assertEquals(Arrays.asList("INFO Device instances are configured as expected (configuration field 'address'"
        + " checked for differences).", "WARN Device instances contain different values for configuration field"
        + " 'address'.", "WARN Device instances contain the same values for configuration field 'address'.",
        "WARN Device instances contain different values for configuration field 'address'."),
        log.lines().stream().filter(line -> line.contains("Device instances")).collect(toList()));
  }

  /**
   * Inserts a property of that type and name through the toolbar's wizard, choosing the offered field of that
   * index.
   * @return the fields offered
   */
  private static List<String> insertProperty(FesaEditor editor, String type, String name, int field) {
    List<String> offered = new ArrayList<String>();
    whenDialog(WizardDialog.class, shell -> {
      Combo types = find(wizardPage(shell), Combo.class).get(0);
      // Chosen by the position of the type's name among the combo's items.
      types.select(Arrays.asList(types.getItems()).indexOf(type));
      // Combo.select sends no Modify event, so one is fired for the page to react to the type.
      types.notifyListeners(SWT.Modify, new Event());
      find(wizardPage(shell), Text.class).get(0).setText(name);
      // The name goes into the first Text of the first page; Next moves on to the page listing the
      // fields, which wizardPage then returns.
      press(shell, "Next >");
      org.eclipse.swt.widgets.List fields = find(wizardPage(shell), org.eclipse.swt.widgets.List.class)
          .get(0);
      offered.addAll(Arrays.asList(fields.getItems()));
      fields.select(field);
      // List.select sends no event, so the select helper is called afterwards.
      select(fields);
      press(shell, "Finish");
    });
    pressToolItem(editor, PropertyInsertionAction.class);
    return offered;
  }

  private static String attribute(FesaEditor editor, String xpath, String name) {
    return ((Element) node(editor, xpath)).getAttribute(name);
  }
}
