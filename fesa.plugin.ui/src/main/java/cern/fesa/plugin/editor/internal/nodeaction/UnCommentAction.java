/*
 * Turns XML comment nodes back into text. For each comment, taken from a single node or a selected
 * list, it builds a text node holding the comment's value and puts it in the comment's place in
 * the parent. All replacements run between beginNodeAction and endNodeAction on the manager, so
 * they are grouped as one node action. The whole run is skipped when validateEdit refuses the
 * edit.
 */
package cern.fesa.plugin.editor.internal.nodeaction;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.TransformerFactoryConfigurationError;

import org.eclipse.wst.xml.ui.internal.actions.AbstractNodeActionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class UnCommentAction extends BaseAction {
	private static final Logger LOGGER = LoggerFactory.getLogger(ToggleCommentAction.class);
    
    private static final String UNCOMMENT = "Uncomment";
    /**
     * Nodes to uncomment; run casts each element to Comment.
     */
    private final List list;
    
    public UnCommentAction(AbstractNodeActionManager manager, org.w3c.dom.Node node) {
        super(manager, UNCOMMENT);
        this.list = Collections.singletonList(node);
    }

    public UnCommentAction(AbstractNodeActionManager manager, List selectedList) {
        super(manager, UNCOMMENT);
        this.list = selectedList;
    }
    
    public String getUndoDescription() {
        return UNCOMMENT;
    }
    
    public void run() {
        if (validateEdit(manager.getModel(), manager.getWorkbenchWindowShell())) {
            manager.beginNodeAction(this);
            
            Iterator i = list.iterator();
            
            while (i.hasNext()) {
                Comment comment = (Comment)i.next();
                
                try {
                    Text text = comment.getOwnerDocument().createTextNode(comment.getNodeValue());
                    Node parent = comment.getParentNode();
                    
                    parent.replaceChild(text, comment);
                } catch (DOMException | TransformerFactoryConfigurationError e) {
                	// A failure on one comment is only logged, and the loop goes on with the next
                	// one, so earlier replacements stay in the document.
                	LOGGER.error("could not comment nodes: {}", e.getMessage());
                }
            }
            
            manager.endNodeAction(this);
        }
    }
}
