/*
 * Checks RepositoryManager, which reads its repository folder from the REPOSITORY_PROPERTY system
 * property. connect throws FesaException when the property is unset or names a missing folder.
 * doesProjectExist accepts a bare <name>.git folder holding objects and HEAD, and a <name> folder
 * holding .git. It rejects a plain folder and a name with no folder at all.
 */
package cern.fesa.control.repository;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RepositoryManagerTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private final RepositoryManager manager = new RepositoryManager();

  /**
   * System properties are JVM-wide, so each test's repository setting is dropped after it.
   */
  @After
  public void clearRepository() {
    System.clearProperty(RepositoryManager.REPOSITORY_PROPERTY);
  }

  @Test
  public void connectFailsWithoutRepositoryFolder() throws Exception {
    // First with the property unset, then with it naming a folder that was never created.
    assertConnectFails();
    System.setProperty(RepositoryManager.REPOSITORY_PROPERTY, new File(folder.getRoot(), "missing").getPath());
    assertConnectFails();
  }

  private void assertConnectFails() {
    try {
      manager.connect();
      fail("connected to no repository");
    } catch (FesaException e) {
      // expected
    }
  }

  @Test
  public void findsBareAndWorkingTreeRepositoriesByProjectName() throws Exception {
    System.setProperty(RepositoryManager.REPOSITORY_PROPERTY, folder.getRoot().getPath());
    // A bare repository: Demo.git with an objects folder and a HEAD file, found under the plain
    // project name Demo.
    folder.newFolder("Demo.git", "objects");
    new File(folder.getRoot(), "Demo.git/HEAD").createNewFile();
    // A working tree: Demo_DU with a .git folder inside.
    folder.newFolder("Demo_DU", ".git");
    // A folder with no repository markers, which must not count as a project.
    folder.newFolder("Plain");

    manager.connect();
    assertTrue(manager.doesProjectExist(folder.getRoot(), "Demo", ProjectType.CLASS_PROJECT));
    assertTrue(manager.doesProjectExist(folder.getRoot(), "Demo_DU", ProjectType.DEPLOY_UNIT_PROJECT));
    assertFalse(manager.doesProjectExist(folder.getRoot(), "Plain", ProjectType.CLASS_PROJECT));
    assertFalse(manager.doesProjectExist(folder.getRoot(), "Other", ProjectType.CLASS_PROJECT));
  }
}
