package cern.fesa.plugin.editor.internal;

import cern.fesa.plugin.editor.internal.nodeaction.FesaXmlNodeActionManager;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMDocument;
import org.eclipse.wst.xml.ui.internal.tabletree.XMLTableTreeViewer;

/**
 * The design tree of the FESA editors: the XML editor's table tree whose context menu is filled by
 * {@link FesaXmlNodeActionManager}.
 */
@SuppressWarnings("restriction")
public class FesaXMLTableTreeViewer extends XMLTableTreeViewer {

  /** Set while the super constructor builds the context menu, so it has no initializer */
  private MenuManager menuManager;

  /**
   * @param parent the composite holding the tree
   */
  public FesaXMLTableTreeViewer(Composite parent) {
    super(parent);
  }

  /**
   * @return the manager of the tree's context menu
   */
  public MenuManager getMenuManager() {
    return menuManager;
  }

  @Override
  protected void createContextMenu() {
    menuManager = new MenuManager("#PopUp");
    menuManager.add(new Separator("additions"));
    menuManager.setRemoveAllWhenShown(true);
    // a manager per menu, over the document shown when the menu opens
    menuManager.addMenuListener(menu -> new FesaXmlNodeActionManager(((IDOMDocument) getInput()).getModel(),
        this).fillContextMenu(menu, getSelection()));
    getControl().setMenu(menuManager.createContextMenu(getControl()));
  }
}
