package cern.fesa.control.repository;

import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.utils.process.ProcessUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The source repository of the FESA projects: a folder, named by the system property
 * {@value #REPOSITORY_PROPERTY}, holding one git repository per project, named after the project
 * (&lt;name&gt; or &lt;name&gt;.git, bare or with a working tree).
 */
public class RepositoryManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(RepositoryManager.class);

  /** The system property naming the repository folder */
  public static final String REPOSITORY_PROPERTY = "fesa.repository";

  /**
   * Checks that the repository can be reached.
   * @throws FesaException when no repository folder is set or it is absent
   */
  public void connect() throws FesaException {
    LOGGER.debug("Connected to the repository {}", getRepository());
  }

  /**
   * @param projectRoot the folder the project is created in (the repository holds projects of
   *        every kind by name, so it is not needed to find them)
   * @param name the project name
   * @param type the kind of project
   * @return true if the repository holds a git repository of that name
   * @throws FesaException when no repository folder is set or it is absent
   */
  public boolean doesProjectExist(File projectRoot, String name, ProjectType type) throws FesaException {
    File repository = getRepository();
    return isGitRepository(new File(repository, name)) || isGitRepository(new File(repository, name + ".git"));
  }

  /**
   * Shares a project in the repository: its folder becomes a git repository with its files committed, pushed to a
   * new bare repository &lt;name&gt;.git of the repository folder.
   * @param projectDirectory the project's folder
   * @param name the project name
   * @throws FesaException when the repository cannot be reached or git fails
   */
  public void share(File projectDirectory, String name) throws FesaException {
    File repository = getRepository();
    String user = System.getProperty("user.name");
    git(repository, "init", "-q", "--bare", name + ".git");
    git(projectDirectory, "init", "-q");
    git(projectDirectory, "add", "-A");
    git(projectDirectory, "-c", "user.name=" + user, "-c", "user.email=" + user + "@localhost", "commit", "-q", "-m",
        "Initial version of " + name);
    git(projectDirectory, "push", "-q", new File(repository, name + ".git").getAbsolutePath(), "HEAD");
  }

  private static void git(File directory, String... arguments) throws FesaException {
    List<String> command = new ArrayList<String>(Arrays.asList(arguments));
    command.add(0, "git");
    ProcessUtils.run(directory, command.toArray(new String[0]));
  }


  private static boolean isGitRepository(File folder) {
    boolean bare = new File(folder, "HEAD").isFile() && new File(folder, "objects").isDirectory();
    return bare || new File(folder, ".git").exists();
  }

  private static File getRepository() throws FesaException {
    String path = System.getProperty(REPOSITORY_PROPERTY);
    if (path == null || path.isEmpty()) {
      throw new FesaException("No source repository: the system property " + REPOSITORY_PROPERTY + " is not set");
    }
    File repository = new File(path);
    if (!repository.isDirectory()) {
      throw new FesaException("The source repository " + path + " does not exist");
    }
    return repository;
  }
}
