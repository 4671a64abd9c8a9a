package cern.fesa.plugin.editor.internal.nodeaction;

import cern.fesa.model.xml.XmlUtils;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.wst.xml.core.internal.document.CommentImpl;
import org.eclipse.wst.xml.ui.internal.actions.AbstractNodeActionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Open context menu action that toggles the comment of a node.
 *
 */
public class ToggleCommentAction extends BaseAction {

	/**
	 * Logger used by this class.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(ToggleCommentAction.class);

	/**
	 * COMMENT UNCOMMENT constant.
	 */
	private static final String TOGGLE_COMMENT = "Toggle Comment";

	/**
	 * List of nodes that will have the comment action performed on.
	 */
	private final List list;
	/**
	 * specifies if node should be commented toggle==true. else: uncomment
	 */
	private final boolean toggle;

	/**
	 * Creates a toggle comment action for the given node
	 *
	 * @param manager
	 *            The action manager of this action.
	 * @param node
	 *            The node that will have the action performed on.
	 * @param toggle
	 *            if true: generate new comment, otherwise: remove comment
	 */
	public ToggleCommentAction(AbstractNodeActionManager manager, Node node, boolean toggle) {
		super(manager, TOGGLE_COMMENT);
		this.list = Collections.singletonList(node);
		this.toggle = toggle;
	}

	/**
	 * Creates a toggle comment action for the given list of nodes
	 *
	 * @param manager
	 *            The action manager of this action.
	 * @param nodes
	 *            List of nodes that will have the comment action performed on.
	 * @param toggle
	 *            if true: generate new comment, otherwise: remove comment
	 */
	public ToggleCommentAction(AbstractNodeActionManager manager, List nodes, boolean toggle) {
		super(manager, TOGGLE_COMMENT);
		this.list = nodes;
		this.toggle = toggle;
	}

	public String getUndoDescription() {
		return TOGGLE_COMMENT;
	}

	@Override
	public void run() {
		if (validateEdit(manager.getModel(), manager.getWorkbenchWindowShell())) {
			manager.beginNodeAction(this);
			Iterator i = list.iterator();
			while (i.hasNext()) {
				try {
					if (toggle) {
						// Commenting replaces the element in the DOM with a comment whose text is
						// the element serialized, so it can be restored by uncommenting.
						Element element = (Element) i.next();
						Comment comment = element.getOwnerDocument().createComment(XmlUtils.nodeToString(element));
						Node parent = element.getParentNode();
						parent.replaceChild(comment, element);
					} else {
						CommentImpl comment = (CommentImpl) i.next();

						// The comment's whole source range, delimiters included, is replaced by
						// its text, so the editor parses it back into markup. For example, start
						// 100 and end 130 give length 30.
						int start = comment.getStartOffset();
						int length = comment.getEndOffset() - start;

						comment.getStructuredDocument().replace(start, length, comment.getNodeValue());
					}
				} catch (DOMException | TransformerFactoryConfigurationError | TransformerException
				        | BadLocationException e) {
					// A failure on one node is logged and the loop goes on with the next one.
					// endNodeAction still closes the edit.
					LOGGER.error("could not comment nodes: {}", e.getMessage());
				}
			}
			manager.endNodeAction(this);
		}
	}
}
