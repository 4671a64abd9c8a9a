/*
 * Runs as a workbench startup hook. It finds the fragment's compiled *Test classes and keeps those
 * whose simple name matches the fesa.test regular expression. It then runs them with JUnitCore,
 * prints each failure's header and trace plus a summary line, and exits the JVM with 0 only when
 * the failure count is zero.
 */
package cern.fesa.plugin.test;

import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IStartup;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.osgi.framework.Bundle;

/**
 * Runs every *Test class of this fragment inside the live workbench (those whose name matches the
 * system property fesa.test, when it is set), prints "N passed, N failed" and ends the process.
 */
public class HostTestRunner implements IStartup {

  @Override
  public void earlyStartup() {
    // Starts at one so that an exception before the run gives exit code 1 and the summary "-1
    // passed, 1 failed" (run 0 minus failed 1).
    int failed = 1;
    int run = 0;
    try {
      String filter = System.getProperty("fesa.test", ".*");
      Bundle fragment = Platform.getBundle("fesa.plugin.ui.tests");
      List<Class<?>> classes = new ArrayList<Class<?>>();
      Enumeration<URL> entries = fragment.findEntries("/", "*Test.class", true);
      while (entries != null && entries.hasMoreElements()) {
        String path = entries.nextElement().getPath();
        // The entry path "/cern/fesa/plugin/handler/NavigatorHandlersTest.class" loses its leading
        // slash and suffix and becomes "cern.fesa.plugin.handler.NavigatorHandlersTest".
        String name = path.substring(1, path.length() - ".class".length()).replace('/', '.');
        // Only the simple name after the last dot is matched; the default ".*" keeps every class
        // found.
        if (name.substring(name.lastIndexOf('.') + 1).matches(filter)) {
          classes.add(getClass().getClassLoader().loadClass(name));
        }
      }
      Result result = new JUnitCore().run(classes.toArray(new Class<?>[0]));
      for (Failure failure : result.getFailures()) {
        System.out.println("FAILED " + failure.getTestHeader());
        System.out.println(failure.getTrace());
      }
      run = result.getRunCount();
      failed = result.getFailureCount();
    } catch (Throwable e) {
      e.printStackTrace(System.out);
    }
    System.out.println((run - failed) + " passed, " + failed + " failed");
    System.out.flush();
    System.exit(failed == 0 ? 0 : 1);
  }
}
