/*
 * Checks the condition workflow for a class design: generating a conditions XML file from the
 * design's status items, checking it against the class stored in a configuration database,
 * inserting and updating it there, and generating a header from it. setUp points the database
 * client at a store folder in the workspace through a system property, and tearDown clears that
 * property, so each test gets a fresh store. generateConditionXML returns true when the design has
 * no condition items and false after writing the file, as the two tests show.
 */
package cern.fesa.control.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cern.configdb.fesa.FesaDataManagementService;
import cern.configdb.fesa.client.FesaDataManagementClient;
import cern.configdb.fesa.client.FesaDataManagementClient.DbEnvironment;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.test.TestWorkspace;
import cern.fesa.utils.file.FileUtils;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class LabConditionUtilsTest {

  @Rule
  public TestWorkspace workspace = new TestWorkspace();

  private FesaDocument design;
  private File conditions;
  private FesaDataManagementService database;

  @Before
  public void setUp() throws Exception {
    // The property must be set before the client instance is fetched. It is cleared in tearDown so
    // it does not leak into other test classes.
    System.setProperty(FesaDataManagementClient.STORE_PROPERTY, workspace.newFolder("store").getPath());
    database = FesaDataManagementClient.getInstance(DbEnvironment.DEV_GSI).getDataManagementService();
    design = new FesaDocument(workspace.file("Demo/src/Demo.design"));
    conditions = workspace.file("Demo/src/Demo/DemoConditions.xml");
  }

  @After
  public void tearDown() {
    System.clearProperty(FesaDataManagementClient.STORE_PROPERTY);
  }

  /** Adds a status property with a state item, a boolean and an integer value item to Demo. */
  private void addStatusProperty() throws Exception {
    // Inserts the status property right after the acquisition property's closing tag. The int32_t
    // item is there to show that it does not become a condition.
    FileUtils.writeFile(design, FileUtils.readFile(design).replace("</acquisition-property>",
        "</acquisition-property><GSI-Status-Property name=\"Status\">"
            + "<state-item name=\"powerOn\" direction=\"OUT\"><scalar type=\"bool\"/></state-item>"
            + "<value-item name=\"ready\" direction=\"OUT\"><scalar type=\"bool\"/></value-item>"
            + "<value-item name=\"level\" direction=\"OUT\"><scalar type=\"int32_t\"/></value-item>"
            + "</GSI-Status-Property>"));
  }

  @Test
  public void conditionCycle() throws Exception {
    addStatusProperty();
    assertFalse(LabConditionUtils.generateConditionXML(design));
    String xml = FileUtils.readFile(conditions);
    // Condition names are property_item. The boolean state item and the boolean value item are
    // kept, while the integer item and the acquisition property's item are left out.
    assertTrue(xml.contains("name=\"Status_powerOn\"") && xml.contains("name=\"Status_ready\""));
    assertFalse(xml.contains("level") || xml.contains("voltage"));

    // Checking needs the class to be in the database, so it fails until the design is inserted.
    assertFalse("the class is not in the database yet", LabConditionUtils.checkConditionXML(design));
    database.insertClassDesign(FileUtils.readFile(design), "tester", "x86_64");
    assertTrue(LabConditionUtils.checkConditionXML(design));

    // The first insert stores the file unchanged under the environment's conditions folder. A
    // second insert with a changed file is refused and leaves the stored copy alone, while update
    // replaces it.
    assertTrue(LabConditionUtils.insertConditionXMLintoDatabase(design));
    File stored = new File(System.getProperty(FesaDataManagementClient.STORE_PROPERTY), "DEV_GSI/conditions/Demo.xml");
    assertEquals(xml, FileUtils.readFile(stored));
    FileUtils.writeFile(conditions, xml.replace("Status_ready", "Status_isReady"));
    assertFalse(LabConditionUtils.insertConditionXMLintoDatabase(design));
    assertEquals(xml, FileUtils.readFile(stored));
    LabConditionUtils.updateConditionXMLinDatabase(design);
    assertTrue(FileUtils.readFile(stored).contains("Status_isReady"));

    // The header numbers conditions from 1 in file order inside a namespace named after the class.
    // The last entry has no trailing comma, hence the newline in the check.
    String header = FileUtils.readFile(LabConditionUtils.generateConditionHeader(design));
    assertTrue(header.contains("namespace Demo") && header.contains("Status_powerOn = 1,")
        && header.contains("Status_isReady = 2\n"));
  }

  @Test
  public void checkRefusesConditionsThatDoNotMatchTheClass() throws Exception {
    // Without condition items no file is written, and the check then fails.
    assertTrue("Demo has no condition items", LabConditionUtils.generateConditionXML(design));
    assertFalse(conditions.exists());
    assertFalse(LabConditionUtils.checkConditionXML(design));

    addStatusProperty();
    database.insertClassDesign(FileUtils.readFile(design), "tester", "x86_64");
    LabConditionUtils.generateConditionXML(design);
    String xml = FileUtils.readFile(conditions);
    // Each variant starts from the good XML and breaks one thing: it names an item that is not a
    // condition, gives a version other than the design's, or drops the closing tag.
    FileUtils.writeFile(conditions, xml.replace("item=\"ready\"", "item=\"level\""));
    assertFalse("an item that is no condition", LabConditionUtils.checkConditionXML(design));
    FileUtils.writeFile(conditions, xml.replace("version=\"1.0.0\"", "version=\"0.9.0\""));
    assertFalse("another version", LabConditionUtils.checkConditionXML(design));
    FileUtils.writeFile(conditions, xml.replace("</conditions>", ""));
    assertFalse("not well-formed", LabConditionUtils.checkConditionXML(design));
  }
}
