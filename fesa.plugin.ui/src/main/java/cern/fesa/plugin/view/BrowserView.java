package cern.fesa.plugin.view;

import cern.fesa.control.navigator.Browser;
import cern.fesa.plugin.core.PluginUtils;

import java.net.URL;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.eclipse.ui.internal.browser.WebBrowserEditor;
import org.eclipse.ui.internal.browser.WebBrowserEditorInput;
import org.eclipse.ui.internal.browser.WebBrowserUtil;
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
   * Opens the URL in the workbench's internal browser (a browser editor titled title), on the UI thread; in an
   * external browser where the workbench has no internal one.
   */
  @Override
  public void open(String url, String title) {
    Display.getDefault().asyncExec(() -> {
      try {
        if (WebBrowserUtil.canUseInternalWebBrowser()) {
          WebBrowserEditorInput input = new WebBrowserEditorInput(new URL(url), 0, title);
          input.setName(title);
          PluginUtils.activePage().openEditor(input, WebBrowserEditor.WEB_BROWSER_EDITOR_ID);
        } else {
          browserSupport.getExternalBrowser().openURL(new URL(url));
        }
      } catch (Exception e) {
        LOGGER.error("Could not open " + url, e);
      }
    });
  }
}
