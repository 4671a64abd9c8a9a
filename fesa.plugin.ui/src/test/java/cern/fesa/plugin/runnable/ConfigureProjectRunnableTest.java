/*
 * Closes the imported Demo_DU project and configures it as a deploy-unit project through
 * ConfigureProjectRunnable. It then checks that the project is open again, has the deploy-unit and
 * CDT C++ natures, holds a Makefile and a .gitignore, and has make-target arguments for x86_64 but
 * not for arm64.
 */
package cern.fesa.plugin.runnable;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cern.fesa.model.type.ProjectType;
import cern.fesa.plugin.core.CDTProjectManager;
import cern.fesa.plugin.core.DeployUnitProjectNature;
import cern.fesa.plugin.test.LogCapture;
import cern.fesa.plugin.test.TestUtils;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Rule;
import org.junit.Test;

/** A deploy-unit project configured as the new-project wizard does. */
public class ConfigureProjectRunnableTest {

  @Rule
  public LogCapture log = new LogCapture();

  @Test
  public void deployUnitProjectGetsItsNaturesCodeAndCdtBuild() throws Exception {
    IProject project = TestUtils.importProjects("Demo", "Demo_DU").get(1);
    // Closing the project first shows that the runnable reopens it itself, as the next assertion
    // checks.
    project.close(null);
    new ConfigureProjectRunnable(project, ProjectType.DEPLOY_UNIT_PROJECT, true).run(new NullProgressMonitor());
    assertTrue(project.isOpen());
    assertTrue(project.hasNature(DeployUnitProjectNature.DEPLOY_UNIT_NATURE_ID));
    assertTrue(project.hasNature("org.eclipse.cdt.core.ccnature"));
    assertTrue(project.getFile("Makefile").exists() && project.getFile(".gitignore").exists());
    assertTrue(CDTProjectManager.getMakeTargetArguments(project, "x86_64").contains("CPU=x86_64"));
    // No make target exists for arm64, so the lookup yields null instead of arguments.
    assertNull(CDTProjectManager.getMakeTargetArguments(project, "arm64"));
    assertFalse(log.contains("Could not configure CDT"));
  }
}
