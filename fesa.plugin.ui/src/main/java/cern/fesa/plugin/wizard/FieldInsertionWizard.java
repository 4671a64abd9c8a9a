package cern.fesa.plugin.wizard;

import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.DesignClassUtils;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.editor.internal.nodeaction.ReferenceInsertionAction;
import cern.fesa.plugin.wizard.page.PropertySelectionPage;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Inserts references to the given fields into each property the user selects.
 */
public class FieldInsertionWizard extends FesaWizard {

    /** Logger. */
    private static final Logger LOGGER = LoggerFactory.getLogger(FieldInsertionWizard.class);

    private final PropertySelectionPage propertySelectionPage;
    private final ReferenceInsertionAction action;
    private final DesignClass design;
    private final List<Element> fieldsToReference;
    private DesignClass.PropertyCategory propertyCategory;

    /**
     * Constructor.
     * 
     * @param action the action used to insert the reference given to the wizard. 
     * @param fieldsToReference the nodes representing the property field to reference as attribute into the 'referenceTo' field.
     * @param design the document reference, the design class (parsed from the file property).
     * @throws FesaException 
     */
    public FieldInsertionWizard(ReferenceInsertionAction action, List<Element> fieldsToReference, DesignClass design) throws FesaException {
        this.fieldsToReference = fieldsToReference;
        this.design = design;
        this.action = action;
        
        // The category comes only from the parent node name of the first element. The list must
        // not be empty.
        this.propertyCategory = DesignClassUtils.getFieldPropertyCategory(DesignClass.FieldCategory.getValue(fieldsToReference.get(0).getParentNode().getNodeName()));
 
        propertySelectionPage = new PropertySelectionPage(design, false, propertyCategory);
    }
    
    /**
     * {@inheritDoc}
     */    
    @Override
    public void addPages() {
        addPage(propertySelectionPage);
    }

    /**
     * {@inheritDoc}
     */    
    @Override
    public boolean performFinish() {
        try {
            List<String> selectedProperties = propertySelectionPage.getSelectedPropertiesByFieldType();
            // For each selected property the action's target is reset and all fields are
            // referenced, so the fields are inserted once per property.
            for (String propertyName : selectedProperties) {
                Element property = design.getPropertyByName(propertyName);
                action.setPropertyElement(property);
                action.insertReferences(fieldsToReference);
            }
        } catch (FesaException e) {
            // A lookup error stops the remaining properties. References already inserted stay.
            LOGGER.error("Couldn't get the property from the design class.", e);
        }
        // Always true, so the wizard closes even after an error.
        return true;
    }
    
}
