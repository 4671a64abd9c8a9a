package cern.fesa.plugin.view;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

/**
 * Log4j appender writing the plug-in's log to the Eclipse console named FESA. Lines logged before
 * {@link #initialize()} are kept and written once the console exists.
 */
public class ConsoleView extends AppenderSkeleton {

  /** The name of the FESA console */
  public static final String CONSOLE_NAME = "FESA";

  private final List<String> pending = new ArrayList<String>();
  private MessageConsoleStream stream;

  public ConsoleView() {
    setLayout(new PatternLayout("%d{HH:mm:ss} %-5p %m%n"));
  }

  /**
   * Creates the FESA console, or finds it when it exists, and shows it.
   */
  public synchronized void initialize() {
    IConsoleManager manager = ConsolePlugin.getDefault().getConsoleManager();
    MessageConsole console = null;
    for (IConsole existing : manager.getConsoles()) {
      if (CONSOLE_NAME.equals(existing.getName()) && existing instanceof MessageConsole) {
        console = (MessageConsole) existing;
      }
    }
    if (console == null) {
      console = new MessageConsole(CONSOLE_NAME, null);
      manager.addConsoles(new IConsole[] {console});
    }
    stream = console.newMessageStream();
    for (String text : pending) {
      stream.print(text);
    }
    pending.clear();
    manager.showConsoleView(console);
  }

  @Override
  protected synchronized void append(LoggingEvent event) {
    StringBuilder text = new StringBuilder(layout.format(event));
    String[] throwable = event.getThrowableStrRep();
    if (throwable != null) {
      for (String line : throwable) {
        text.append(line).append(System.lineSeparator());
      }
    }
    if (stream == null) {
      pending.add(text.toString());
    } else {
      stream.print(text.toString());
    }
  }

  @Override
  public synchronized void close() {
    closed = true;
  }

  @Override
  public boolean requiresLayout() {
    return true;
  }
}
