package cern.fesa.plugin.editor;

import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.FesaEntityFactory;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.editor.internal.FesaXMLTableTreeViewer;
import cern.fesa.plugin.editor.internal.toolbar.BaseToolBarAction;
import cern.fesa.plugin.editor.internal.toolbar.DesignSearch;
import cern.fesa.plugin.editor.internal.toolbar.ExpandCollapseSelectedItemAction;

import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.MultiPageSelectionProvider;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMDocument;
import org.eclipse.wst.xml.ui.internal.tabletree.IDesignViewer;
import org.eclipse.wst.xml.ui.internal.tabletree.XMLMultiPageEditorPart;

/**
 * Base of the FESA editors: the XML editor of the workbench (design and source pages) whose design page holds a
 * {@link FesaXMLTableTreeViewer}, with the FESA context menu and a toolbar of FESA actions.
 */
@SuppressWarnings("restriction")
public abstract class FesaEditor extends XMLMultiPageEditorPart {

  /** The id of the design tree's context menu, for menu contributions */
  public static final String CONTEXT_MENU_ID = "cern.fesa.plugin.editor.designTree";

  private FesaXMLTableTreeViewer viewer;

  /**
   * @return the tree of the design page
   */
  public FesaXMLTableTreeViewer getTableTreeViewer() {
    return viewer;
  }

  /**
   * @return the entity of the document being edited
   * @throws FesaException when the document is no FESA document
   */
  public FesaEntity getFesaEntity() throws FesaException {
    return FesaEntityFactory.newFesaEntity((IDOMDocument) viewer.getInput());
  }

  @Override
  public void init(IEditorSite site, IEditorInput input) throws PartInitException {
    super.init(site, input);
    // on the design page, the one page that is no editor, the editor's selection is the design tree's
    site.setSelectionProvider(new MultiPageSelectionProvider(this) {
      @Override
      public ISelection getSelection() {
        return viewer != null && getActiveEditor() == null ? viewer.getSelectionProvider().getSelection()
            : super.getSelection();
      }
    });
  }

  @Override
  protected IDesignViewer createDesignPage() {
    Composite container = getDesignContainer(getContainer());
    viewer = new FesaXMLTableTreeViewer(container);
    viewer.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
    // the container's first row holds the XML editor's toolbars; the FESA toolbar goes first in it, on the left
    Composite toolBarRow = (Composite) container.getChildren()[0];
    toolBarRow.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    ((GridLayout) toolBarRow.getLayout()).numColumns++;
    ToolBarManager toolBar = new ToolBarManager(SWT.FLAT);
    toolBar.createControl(toolBarRow).moveAbove(null);
    toolBar.getControl().setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, true, false));
    fillToolBar(toolBar);
    toolBar.update(true);
    getEditorSite().registerContextMenu(CONTEXT_MENU_ID, viewer.getMenuManager(), viewer, false);
    return viewer;
  }

  /**
   * Adds the FESA actions of the editor to the toolbar of the design page: the search box and Expand/Collapse;
   * editors of a kind add theirs before these.
   * @param toolBar the toolbar
   */
  protected void fillToolBar(ToolBarManager toolBar) {
    DesignSearch search = new DesignSearch();
    search.setViewer(viewer);
    toolBar.add(search);
    toolBar.add(onViewer(new ExpandCollapseSelectedItemAction()));
  }

  /**
   * @param action a toolbar action
   * @return the action, working on the design tree
   */
  protected BaseToolBarAction onViewer(BaseToolBarAction action) {
    action.setViewer(viewer);
    return action;
  }
}
