package gsi.fesa.plugin.handler;

import static cern.fesa.plugin.test.TestFiles.DESIGN;
import static cern.fesa.plugin.test.TestUtils.execute;
import static cern.fesa.plugin.test.TestUtils.file;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cern.fesa.plugin.test.LogCapture;
import cern.fesa.plugin.test.TestFiles;
import cern.fesa.plugin.test.TestUtils;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/** The conditions of a class: written, stored in the configuration database and compiled into a header (job H1). */
public class ConditionHandlerTest {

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
    TestFiles.edit(DESIGN, "</acquisition-property>", "</acquisition-property><GSI-Status-Property name=\"Status\">"
        + "<state-item name=\"powerOn\" direction=\"OUT\"><scalar type=\"bool\"/></state-item></GSI-Status-Property>");
  }

  @Test
  public void conditionsOfAnExportedClassAreStoredAndCompiled() throws Exception {
    execute(COMMANDS + "export", null, file(DESIGN));
    execute(COMMANDS + "conditions", null, file(DESIGN));
    assertTrue(TestFiles.text("Demo/src/Demo/DemoConditions.xml").contains("name=\"Status_powerOn\""));
    assertTrue(new File(store, "DEV_GSI/conditions/Demo.xml").exists());
    assertTrue(file("Demo/src/Demo/DemoConditions.h").exists());
  }

  @Test
  public void conditionsOfAClassNotInTheDatabaseAreOnlyWritten() throws Exception {
    execute(COMMANDS + "conditions", null, file(DESIGN));
    assertTrue(file("Demo/src/Demo/DemoConditions.xml").exists());
    assertFalse(file("Demo/src/Demo/DemoConditions.h").exists());
    assertFalse(new File(store, "DEV_GSI/conditions").exists());
  }
}
