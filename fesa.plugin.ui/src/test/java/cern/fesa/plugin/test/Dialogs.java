package cern.fesa.plugin.test;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.internal.Converter;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * Closes the dialogs FESA operations open by themselves: the FESA error report and the (native GTK) message
 * boxes.
 */
public final class Dialogs {

  private Dialogs() {
  }

  /**
   * Waits for the FESA error report and closes it.
   * @return its rows, "file cause" per line
   */
  public static String closeErrorReport() throws InterruptedException {
    AtomicReference<Shell> report = new AtomicReference<Shell>();
    TestUtils.waitFor("the FESA error report", () -> {
      TestUtils.ui(() -> {
        for (Shell shell : Display.getDefault().getShells()) {
          if ("FESA error report".equals(shell.getText())) {
            report.set(shell);
          }
        }
      });
      return report.get() != null;
    });
    StringBuilder rows = new StringBuilder();
    TestUtils.ui(() -> {
      for (TableItem item : table(report.get()).getItems()) {
        rows.append(item.getText(0)).append(' ').append(item.getText(1)).append('\n');
      }
      report.get().close();
    });
    return rows.toString();
  }

  private static Table table(Control control) {
    if (control instanceof Table) {
      return (Table) control;
    }
    for (Control child : control instanceof Composite ? ((Composite) control).getChildren() : new Control[0]) {
      Table table = table(child);
      if (table != null) {
        return table;
      }
    }
    return null;
  }

  /**
   * Waits for a native message box and closes the open ones as their window's close button does (no answer).
   * @return how many were closed
   */
  public static int closeMessageBoxes() throws InterruptedException {
    return answerMessageBoxes(0);
  }

  /**
   * Waits for a native message box and answers the open ones with that button (e.g. SWT.YES), 0 closing them.
   * @return how many were answered
   */
  public static int answerMessageBoxes(int button) throws InterruptedException {
    AtomicInteger closed = new AtomicInteger();
    TestUtils.waitFor("a message box", () -> {
      TestUtils.ui(() -> {
        long list = GTK.gtk_window_list_toplevels();
        for (long item = list; item != 0; item = OS.g_list_next(item)) {
          long window = OS.g_list_data(item);
          if ("GtkMessageDialog".equals(Converter.cCharPtrToJavaString(OS.G_OBJECT_TYPE_NAME(window), false))
              && GTK.gtk_widget_get_visible(window)) {
            if (button == 0) {
              OS.g_signal_emit_by_name(window, "close\0".getBytes(StandardCharsets.US_ASCII));
            } else {
              OS.g_signal_emit_by_name(window, "response\0".getBytes(StandardCharsets.US_ASCII), button);
            }
            closed.incrementAndGet();
          }
        }
        OS.g_list_free(list);
      });
      return closed.get() > 0;
    });
    return closed.get();
  }
}
