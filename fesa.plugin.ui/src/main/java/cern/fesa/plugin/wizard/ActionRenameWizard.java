package cern.fesa.plugin.wizard;

import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.editor.internal.nodeaction.ActionRenameAction;
import cern.fesa.plugin.wizard.page.ActionRenamePage;

import java.util.Collections;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Asks for the new name of a server or real-time action and has the action renamed (its references and C++
 * files follow).
 */
public class ActionRenameWizard extends FesaWizard {

  private static final Logger LOGGER = LoggerFactory.getLogger(ActionRenameWizard.class);

  private final ActionRenameAction action;
  private final ActionRenamePage page;

  /**
   * @param action the action renaming
   * @param design the class design
   * @param actionElement the action element to rename
   */
  public ActionRenameWizard(ActionRenameAction action, DesignClass design, Element actionElement) {
    this.action = action;
    Set<String> actionNames = Collections.emptySet();
    try {
      actionNames = design.getActionNames();
    } catch (FesaException e) {
      LOGGER.warn("The action names of the class could not be read: {}", e.getMessage());
    }
    page = new ActionRenamePage(actionElement.getAttribute("name"), actionNames);
    setWindowTitle(page.getTitle());
  }

  @Override
  public void addPages() {
    addPage(page);
  }

  @Override
  public boolean performFinish() {
    action.renameAction(page.getNewName());
    return true;
  }
}
