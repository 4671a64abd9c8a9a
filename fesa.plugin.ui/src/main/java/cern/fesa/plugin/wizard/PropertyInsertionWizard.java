package cern.fesa.plugin.wizard;

import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.editor.internal.toolbar.PropertyInsertionAction;
import cern.fesa.plugin.wizard.page.FieldSelectionPage;
import cern.fesa.plugin.wizard.page.PropertyInsertionPage;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.wizard.IWizardPage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Inserts a new property with its server actions into a class design, then items referring to the fields chosen
 * on the second page (the fields that fit the property chosen on the first).
 */
public class PropertyInsertionWizard extends FesaWizard implements WizardDialogWithCallbacks.Callbacks {

  private static final Logger LOGGER = LoggerFactory.getLogger(PropertyInsertionWizard.class);

  /** The property types of the setting category */
  private static final List<String> SETTING_TYPES =
      Arrays.asList("setting-property", "GSI-Setting-Property", "command-property");

  private final PropertyInsertionAction action;
  private final DesignClass design;
  private final PropertyInsertionPage propertyPage;
  private final FieldSelectionPage fieldPage = new FieldSelectionPage(false);

  /**
   * @param action the action inserting the property
   * @param design the class design
   */
  public PropertyInsertionWizard(PropertyInsertionAction action, DesignClass design) {
    this.action = action;
    this.design = design;
    propertyPage = new PropertyInsertionPage(design);
    setWindowTitle(propertyPage.getTitle());
  }

  @Override
  public void addPages() {
    addPage(propertyPage);
    addPage(fieldPage);
  }

  /**
   * Offers on the field page the fields that fit the property defined on the first page.
   */
  @Override
  public void nextPressed(IWizardPage currentPage) {
    if (currentPage == propertyPage) {
      try {
        fieldPage.setFields(FieldSelectionPage.fittingFields(design, propertyPage.isGlobalDevice(),
            SETTING_TYPES.contains(propertyPage.getPropertyType())));
      } catch (FesaException e) {
        LOGGER.error("The fields of the class could not be read: {}", e.getMessage());
      }
    }
  }

  @Override
  public boolean performFinish() {
    Element property = action.insertProperty(design, propertyPage.getPropertyName(),
        propertyPage.isGlobalDevice(), propertyPage.getPropertyType(), propertyPage.getGetActionName(),
        propertyPage.getSetActionName(), propertyPage.isMultiplexedOrCycleBound());
    action.insertReferences(property, fieldPage.getSelectedFields());
    return true;
  }
}
