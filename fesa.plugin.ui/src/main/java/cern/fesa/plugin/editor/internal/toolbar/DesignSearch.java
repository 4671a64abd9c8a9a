/*
 * Toolbar search box for the design tree. Each edit of the text runs an XPath query over the
 * viewer's document and selects the first match, and each Enter press steps to the next match,
 * wrapping back to the first. The matches and the current position live in nodeList and nodeIndex:
 * modifyText rewrites them and widgetDefaultSelected reads them. searchBox is only created in
 * fill, so fill must run before setFocus or either listener is used.
 */
package cern.fesa.plugin.editor.internal.toolbar;

import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.FesaEntityFactory;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.editor.internal.FesaXMLTableTreeViewer;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

public class DesignSearch extends ContributionItem implements  ModifyListener, SelectionListener{

	private static final Logger LOGGER = LoggerFactory.getLogger(DesignSearch.class);
	private FesaXMLTableTreeViewer viewer;
	private Text searchBox;
    /**
     * Matches of the last non-blank search; it starts empty, so Enter does nothing before any
     * search.
     */
    private List<Node> nodeList = new ArrayList<>(0);
    private int nodeIndex = 0;
	
    public static String ID = "searchNode";
    
    public DesignSearch(){
    	super(ID);
    }
    
    public void setViewer(FesaXMLTableTreeViewer viewer){
    	this.viewer = viewer;
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.jface.action.ContributionItem#fill(org.eclipse.swt.widgets.ToolBar, int)
     */
    public void fill(ToolBar parent, int index) {
        ToolItem separator = new ToolItem(parent, SWT.SEPARATOR);
        searchBox = new Text(parent, SWT.BORDER | SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL);
        searchBox.setMessage(Messages.get(Message.SEARCH_ELEMENT));
        searchBox.setToolTipText(Messages.get(Message.SEARCH_ELEMENT_HELP));
        // Sizes the box to 25 average characters of its font, e.g. 25 * 7 px = 175 px wide; the GC
        // is disposed right after because it holds a native resource.
        int columns = 25;
        GC gc = new GC(searchBox);
        FontMetrics fm = gc.getFontMetrics();
        int width = columns * fm.getAverageCharWidth();
        int height = fm.getHeight();
        gc.dispose();
        searchBox.setSize(searchBox.computeSize(width, height));
        // The separator item hosts the text control and takes the same width.
        separator.setWidth(width);
        separator.setControl(searchBox);

        searchBox.addModifyListener(this);
        searchBox.addSelectionListener(this);
    }

    /**
     * Sets the focus of the text box
     */
    public void setFocus() {
        searchBox.setFocus();
        searchBox.selectAll();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.events.ModifyListener#modifyText(org.eclipse.swt.events.ModifyEvent)
     */
    public void modifyText(ModifyEvent e) {
        String nodeToFind = searchBox.getText().trim();
        // Blank or all-space text runs no query and keeps the previous matches and position.
        if (!nodeToFind.isEmpty()) {
            // Union of attributes whose value contains the text and elements whose name contains
            // it. The text is an XPath string literal, its single quotes joined in by concat.
            String literal = "concat('" + nodeToFind.replace("'", "', \"'\", '") + "', '')";
            String xPathQuery = new StringBuilder("//@*[contains(.,").append(literal)
            		.append(")] | //*[contains(name(),").append(literal).append(")]").toString();
            try {
                FesaEntity entity = FesaEntityFactory.newFesaEntity((IDOMDocument)viewer.getInput());
                nodeList = entity.getNodes(xPathQuery);
                // With no match the selection is left unchanged, but the empty list still replaces
                // the old one, so Enter then has nothing to step through.
                if (nodeList.size() > 0) {
                    nodeIndex = 0; // Point to first node in the list
                    ISelection selection = new StructuredSelection(nodeList.get(nodeIndex));
                    viewer.setSelection(selection);
                }
            } catch (FesaException ex) {
            	LOGGER.error("could not search fesa entity", ex);
            }

        }
    }

    
    
    /* (non-Javadoc)
     * @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent)
     */
    public void widgetDefaultSelected(SelectionEvent e) {
        // The cancel icon of an SWT search field also fires default selection, with detail CANCEL;
        // that case is ignored.
        if (e.detail != SWT.CANCEL) {
            if (!nodeList.isEmpty()) {
                // modifyText already showed index 0, so the first Enter goes to 1; with 3 matches,
                // index 2 wraps to (2 + 1) % 3 = 0.
                nodeIndex = (nodeIndex + 1) %  nodeList.size();
                ISelection selection = new StructuredSelection(nodeList.get(nodeIndex));
                viewer.setSelection(selection, true);
            }
        }
    }

    /**
     * Implementation of method defined on <code>SelectionListener</code>.
     * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
     */
    public void widgetSelected(SelectionEvent se) {
        // do nothing
    }

}
