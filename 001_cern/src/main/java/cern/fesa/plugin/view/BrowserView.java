package cern.fesa.plugin.view;

import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;

/**
 * The browser the plug-in shows documentation and the FESA Explorer in.
 */
public class BrowserView {

  private IWorkbenchBrowserSupport browserSupport;

  /**
   * Connects to the workbench's browser support.
   */
  public void init() {
    browserSupport = PlatformUI.getWorkbench().getBrowserSupport();
  }
}
