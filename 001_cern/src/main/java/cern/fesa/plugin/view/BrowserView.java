package cern.fesa.plugin.view;

import cern.fesa.control.navigator.Browser;

import java.net.URL;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The browser the plug-in shows documentation and the FESA Explorer in (the workbench's browser).
 */
public class BrowserView implements Browser {

  private static final Logger LOGGER = LoggerFactory.getLogger(BrowserView.class);

  private IWorkbenchBrowserSupport browserSupport;

  /**
   * Connects to the workbench's browser support.
   */
  public void init() {
    browserSupport = PlatformUI.getWorkbench().getBrowserSupport();
  }

  /**
   * Opens the URL in a browser editor titled title, on the UI thread.
   */
  @Override
  public void open(String url, String title) {
    Display.getDefault().asyncExec(() -> {
      try {
        browserSupport.createBrowser(IWorkbenchBrowserSupport.AS_EDITOR, title, title, title).openURL(new URL(url));
      } catch (Exception e) {
        LOGGER.error("Could not open " + url, e);
      }
    });
  }
}
