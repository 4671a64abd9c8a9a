package cern.fesa.plugin.test;

import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.MessageConsole;

/**
 * Helpers of the plug-in's in-host tests.
 */
public final class TestUtils {

  private TestUtils() {
  }

  /**
   * Waits up to 20 s for the condition.
   * @param what what is waited for, for the failure message
   * @param condition the condition
   */
  public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 200; i++) {
      if (condition.getAsBoolean()) {
        return;
      }
      Thread.sleep(100);
    }
    fail("Timed out waiting for " + what);
  }

  /**
   * @return the text of the FESA console, empty when there is none
   */
  public static String fesaConsoleText() {
    for (IConsole console : ConsolePlugin.getDefault().getConsoleManager().getConsoles()) {
      if ("FESA".equals(console.getName())) {
        return ((MessageConsole) console).getDocument().get();
      }
    }
    return "";
  }
}
