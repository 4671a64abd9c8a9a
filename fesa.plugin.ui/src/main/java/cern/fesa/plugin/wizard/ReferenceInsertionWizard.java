package cern.fesa.plugin.wizard;

import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntityFactory;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.editor.internal.nodeaction.ReferenceInsertionAction;
import cern.fesa.plugin.wizard.page.FieldSelectionPage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Lets the user pick fields of the class that fit a property and has items referring to them inserted into it.
 */
public class ReferenceInsertionWizard extends FesaWizard {

  private static final Logger LOGGER = LoggerFactory.getLogger(ReferenceInsertionWizard.class);

  private final ReferenceInsertionAction action;
  private final FieldSelectionPage page = new FieldSelectionPage(true);

  /**
   * @param action the action inserting the references
   * @param propertyElement the property receiving them
   */
  public ReferenceInsertionWizard(ReferenceInsertionAction action, Element propertyElement) {
    this.action = action;
    setWindowTitle(page.getTitle());
    Element category = (Element) propertyElement.getParentNode();
    try {
      DesignClass design = (DesignClass) FesaEntityFactory.newFesaEntity(propertyElement.getOwnerDocument());
      page.setFields(FieldSelectionPage.fittingFields(design, "global-interface".equals(
          category.getParentNode().getNodeName()), "setting".equals(category.getTagName())));
    } catch (FesaException e) {
      LOGGER.error("The fields of the class could not be read: {}", e.getMessage());
    }
  }

  @Override
  public void addPages() {
    addPage(page);
  }

  @Override
  public boolean performFinish() {
    action.insertReferences(page.getSelectedFields());
    return true;
  }
}
