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

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The conditions of a class: written, stored in the configuration database and compiled into a header (job H1). */
public class ConditionHandlerTest {

  private static final String COMMANDS = "cern.fesa.plugin.commands.";

  @Rule
  public LogCapture log = new LogCapture();

  @Rule
  public TemporaryFolder store = new TemporaryFolder();

  @Before
  public void setUp() throws Exception {
    System.setProperty("fesa.configdb.store", store.getRoot().getPath());
    TestUtils.importProjects("Demo");
    // a status property with a state item; the class itself is exported (no subsets)
    TestFiles.edit(DESIGN, "(?s)<subset-interfaces>.*</subset-interfaces>", "");
    TestFiles.edit(DESIGN, "</acquisition-property>", "</acquisition-property><GSI-Status-Property name=\"Status\">"
        + "<state-item name=\"powerOn\" direction=\"OUT\"><scalar type=\"bool\"/></state-item></GSI-Status-Property>");
  }

  @After
  public void tearDown() {
    System.clearProperty("fesa.configdb.store");
  }

  @Test
  public void conditionsOfAnExportedClassAreStoredAndCompiled() throws Exception {
    execute(COMMANDS + "export", null, file(DESIGN));
    execute(COMMANDS + "conditions", null, file(DESIGN));
    assertTrue(TestFiles.text("Demo/src/Demo/DemoConditions.xml").contains("name=\"Status_powerOn\""));
    assertTrue(new File(store.getRoot(), "DEV_GSI/conditions/Demo.xml").exists());
    assertTrue(file("Demo/src/Demo/DemoConditions.h").exists());
  }

  @Test
  public void conditionsOfAClassNotInTheDatabaseAreOnlyWritten() throws Exception {
    execute(COMMANDS + "conditions", null, file(DESIGN));
    assertTrue(file("Demo/src/Demo/DemoConditions.xml").exists());
    assertFalse(file("Demo/src/Demo/DemoConditions.h").exists());
    assertFalse(new File(store.getRoot(), "DEV_GSI/conditions").exists());
  }
}
