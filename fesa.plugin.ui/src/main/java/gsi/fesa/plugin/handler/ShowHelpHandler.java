/*
 * Opens the HTML documentation matching the active FESA editor in a browser, anchored at the
 * element selected in that editor. execute passes the editor and its selection to
 * showDocumentation, which picks the documentation file from the editor type and the entity's FESA
 * version. It then calls openUrl with an XPath-based anchor for a selected DOM node, or with no
 * anchor when the selection is empty. The last node opened is remembered, so asking again for the
 * same node does nothing.
 */
package gsi.fesa.plugin.handler;

import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.editor.DeployUnitEditor;
import cern.fesa.plugin.editor.DesignClassEditor;
import cern.fesa.plugin.editor.FesaEditor;
import cern.fesa.plugin.editor.InstantiationClassEditor;
import cern.fesa.plugin.editor.SubsetClassEditor;
import cern.fesa.plugin.editor.SubsetDeployUnitEditor;
import cern.fesa.plugin.editor.SubsetInstanceEditor;
import cern.fesa.plugin.handler.BaseHandler;

import java.io.File;
import java.net.MalformedURLException;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

/**
 * Shows the FESA documentation for the element selected in the active editor
 * 
 *
 */
public class ShowHelpHandler extends BaseHandler {

  private static final Logger LOGGER = LoggerFactory.getLogger(ShowHelpHandler.class);

  /**
   * Relative resource paths resolved per FESA version: design and subset class editors use the
   * first, deploy unit editors the second, and instantiation and subset instance editors the
   * third.
   */
  private static final String DESIGN_CLASS_DOC = "design/docgen/html/design-doc.html";
  private static final String DEPLOY_UNIT_DOC = "deployment/docgen/html/deployment-doc.html";
  private static final String INSTANTIATION_CLASS_DOC = "instantiation/docgen/html/instantiation-doc.html";
  /**
   * The last node whose documentation was opened. It is compared by identity, so a different node
   * object for the same element counts as new.
   */
  private Node currentSelection;
  private final String WEB_BROWSER_TITLE = "FESA Documentation";

  @Override
  public Object execute(ExecutionEvent event) throws ExecutionException {
    IEditorPart currentEditor =
        PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();

    if (currentEditor != null) {
      // The cast assumes that every active editor reaching this handler is a FesaEditor.
      showDocumentation((FesaEditor) currentEditor, currentEditor
          .getEditorSite().getSelectionProvider().getSelection());
    }

    return null;
  }

  private void showDocumentation(FesaEditor editor, ISelection selection) {
    if (editor == null || selection == null) {
      return;
    }

    // Stays null for any other editor type, or when the resource lookup throws, and then nothing
    // is opened.
    File htmlDoc = null;
    try {
      Version fesaVersion = editor.getFesaEntity().getFesaVersion();
      if (editor instanceof DesignClassEditor || editor instanceof SubsetClassEditor) {
        htmlDoc =
            ResourceLocator.getInstance().getModelResource(DESIGN_CLASS_DOC, fesaVersion, ResourceLocator.ResourceType.XML);
      } else if (editor instanceof DeployUnitEditor || editor instanceof SubsetDeployUnitEditor) {
          htmlDoc =
              ResourceLocator.getInstance().getModelResource(DEPLOY_UNIT_DOC, fesaVersion, ResourceLocator.ResourceType.XML);
      } else if (editor instanceof InstantiationClassEditor || editor instanceof SubsetInstanceEditor) {
          htmlDoc =
                  ResourceLocator.getInstance().getModelResource(INSTANTIATION_CLASS_DOC, fesaVersion, ResourceLocator.ResourceType.XML);
      } 
    } catch (FesaException e) {
      LOGGER.info("HTML documentation not found", e);
    }

    if (htmlDoc != null) {
      // Only the first element of a non-empty structured selection is used; a non-empty selection
      // of another kind opens nothing.
      if (!selection.isEmpty() && selection instanceof IStructuredSelection) {
        IStructuredSelection ts = (IStructuredSelection) selection;
        Object o = ts.getFirstElement();

        if (o instanceof Node) {
          Node newSelection = (Node) o;
          if (currentSelection != newSelection) {
            // Updated before the anchor is built, so a node without an XPath matcher is also
            // remembered and skipped on the next call.
            currentSelection = newSelection;
            try {
              openUrl(htmlDoc, XmlUtils.xPathMatcher(newSelection));
            } catch (IllegalStateException e) {
              LOGGER.debug("No matcher for node", e);
            }
          }
        }
      } else if (selection.isEmpty()) {
        openUrl(htmlDoc, "");
      }
    }
  }

  private void openUrl(File file, String tag) {
    try {
      // An empty tag gives the bare file URL. Any other tag becomes the fragment, so tag t turns
      // the file URL into that URL followed by #t.
      if (tag.isEmpty()) {
        PluginUtils.openUrl(file.toURI().toURL().toExternalForm(), WEB_BROWSER_TITLE);
      } else {
        PluginUtils.openUrl(file.toURI().toURL() + "#" + tag, WEB_BROWSER_TITLE);
      }
    } catch (MalformedURLException e) {
      LOGGER.error("Could not build URL for file {}", file);
    }
  }

}
