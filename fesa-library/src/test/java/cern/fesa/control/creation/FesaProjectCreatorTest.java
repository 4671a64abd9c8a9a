/*
 * Creates class and deploy-unit projects in a temporary workspace and checks each file against the
 * schema and by reading it back. One test builds from the default template. Another uses an
 * existing design as template and checks that creating an existing project fails without touching
 * it. The last checks validateProjectName's error codes for empty, over-long and lower-case names.
 */
package cern.fesa.control.creation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cern.fesa.control.creation.FesaProjectCreator.ProjectNameError;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.model.version.Version;
import cern.fesa.test.SchemaAssert;
import cern.fesa.test.TestWorkspace;

import org.junit.Rule;
import org.junit.Test;

public class FesaProjectCreatorTest {

  @Rule
  public TestWorkspace workspace = new TestWorkspace();

  @Test
  public void createsClassAndDeployUnitProjectsFromTheDefaultTemplate() throws Exception {
    FesaDocument design =
        FesaProjectCreator.createClassProject("Ps", new Version("7.4.0"), workspace.getRoot(), null);
    // A project named Ps gets its design at Ps/src/Ps.design under the workspace root.
    assertEquals(workspace.file("Ps/src/Ps.design"), design);
    SchemaAssert.assertValid(design);
    DesignClass designClass = design.read();
    assertEquals("Ps", designClass.getName());
    assertEquals("7.4.0", designClass.getFesaVersion().toString());

    FesaDocument deployUnit = FesaProjectCreator.createDeployUnitProject("Ps_DU", new Version("7.4.0"),
        workspace.getRoot(), designClass);
    assertEquals(workspace.file("Ps_DU/src/Ps_DU.deploy"), deployUnit);
    SchemaAssert.assertValid(deployUnit);
    DeployUnit unit = deployUnit.read();
    assertEquals("Ps_DU", unit.getName());
    assertEquals("7.4.0", unit.getFesaVersion().toString());
    // The deploy unit lists the given class; the text "Ps 1.0.0" shows it at version 1.0.0.
    assertEquals("Ps 1.0.0", unit.getClasses().get(0).toString());
  }

  @Test
  public void createsClassFromTemplateAndKeepsExistingDesigns() throws Exception {
    // Demo must already exist in the workspace; the Current property found in the copy shows the
    // template's content was carried over.
    FesaDocument template = new FesaDocument(workspace.file("Demo/src/Demo.design"));
    FesaDocument design = FesaProjectCreator.createClassProject("Copy", new Version("8.0.0"), workspace.getRoot(),
        template);
    SchemaAssert.assertValid(design);
    DesignClass designClass = design.read();
    assertEquals("Copy", designClass.getName());
    assertEquals("8.0.0", designClass.getFesaVersion().toString());
    assertTrue(designClass.getPropertyNames().contains("Current"));
    try {
      FesaProjectCreator.createClassProject("Demo", new Version("8.0.0"), workspace.getRoot(), null);
      fail("an existing design was overwritten");
    } catch (FesaException e) {
      // The failure must leave the existing Demo design readable under its own name.
      assertEquals("Demo", ((DesignClass) template.read()).getName());
    }
  }

  @Test
  public void validatesProjectNames() {
    // 28 characters: too long for a class project, accepted for a deploy unit.
    String longName = "A234567890123456789012345678";
    assertEquals(ProjectNameError.NAME_EMPTY, validate("", ProjectType.CLASS_PROJECT));
    assertEquals(ProjectNameError.NAME_TOO_LONG, validate(longName, ProjectType.CLASS_PROJECT));
    assertEquals(ProjectNameError.NO_ERROR, validate(longName, ProjectType.DEPLOY_UNIT_PROJECT));
    assertEquals(ProjectNameError.NAME_FORMAT_ERROR, validate("myClass", ProjectType.CLASS_PROJECT));
    assertEquals(ProjectNameError.NO_ERROR, validate("My_Class2", ProjectType.CLASS_PROJECT));
  }

  private static ProjectNameError validate(String name, ProjectType type) {
    return FesaProjectCreator.validateProjectName(name, type);
  }
}
