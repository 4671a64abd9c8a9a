package cern.fesa.plugin.test;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.rules.ExternalResource;

/**
 * JUnit rule collecting the log lines (log4j root logger) written during a test.
 */
public class LogCapture extends ExternalResource {

  private final List<String> lines = new ArrayList<String>();

  private final AppenderSkeleton appender = new AppenderSkeleton() {
    @Override
    protected void append(LoggingEvent event) {
      synchronized (lines) {
        lines.add(event.getLevel() + " " + event.getRenderedMessage());
      }
    }

    @Override
    public void close() {
    }

    @Override
    public boolean requiresLayout() {
      return false;
    }
  };

  @Override
  protected void before() {
    Logger.getRootLogger().addAppender(appender);
  }

  @Override
  protected void after() {
    Logger.getRootLogger().removeAppender(appender);
  }

  /**
   * @param text a text
   * @return true if a line logged during the test contains it
   */
  public boolean contains(String text) {
    synchronized (lines) {
      return lines.stream().anyMatch(line -> line.contains(text));
    }
  }

  /**
   * @return the lines logged so far, as "LEVEL message"
   */
  public List<String> lines() {
    synchronized (lines) {
      return new ArrayList<String>(lines);
    }
  }
}
