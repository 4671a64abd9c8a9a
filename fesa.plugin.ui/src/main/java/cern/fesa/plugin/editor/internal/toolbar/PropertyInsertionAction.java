/*
 * Adds a new property with its get and set server actions to a FESA class design, through a
 * wizard. run checks that the project's class design file has no validation errors and then opens
 * a PropertyInsertionWizard that is given this action. insertProperty builds the property and
 * action elements in the design's DOM, and insertReferences links chosen fields to a property. The
 * minimum version for the cycle-bound attribute is a static field set through
 * setFesaVersionCompatibleforCycleBound and shared by all instances.
 */
package cern.fesa.plugin.editor.internal.toolbar;

import cern.fesa.control.creation.FesaProjectUtils;
import cern.fesa.control.validation.Validator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.core.UIPreferences;
import cern.fesa.plugin.editor.internal.nodeaction.ReferenceInsertionAction;
import cern.fesa.plugin.wizard.PropertyInsertionWizard;
import cern.fesa.plugin.wizard.WizardDialogWithCallbacks;
import cern.fesa.utils.string.StringUtils;

import java.io.File;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMDocument;
import org.eclipse.wst.xml.ui.internal.actions.AbstractNodeActionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PropertyInsertionAction extends BaseToolBarAction {
	private static final Logger LOGGER = LoggerFactory.getLogger(PropertyInsertionAction.class);

	private static final String INSERT_PROPERTY = "Insert property";

    /**
     * Threshold version from which acquisition properties get cycle-bound instead of multiplexed;
     * being static, it is shared by every instance.
     */
    private static Version fesaVersionCompatibleforCycleBound;;

    public PropertyInsertionAction() {
        super(INSERT_PROPERTY);
        setImageDescriptor(UIPreferences.INSERT_PROPERTY);
    }

    public PropertyInsertionAction(AbstractNodeActionManager manager) {
        super(manager, INSERT_PROPERTY);
    }

    public String getUndoDescription() {
        return INSERT_PROPERTY;
    }

    public void run() {
    	super.run();
        if (validateEdit(manager.getModel(), manager.getWorkbenchWindowShell())) {

            manager.beginNodeAction(this);

            
            DesignClass design = new DesignClass((IDOMDocument) viewer.getInput());
            // Stays empty when the name cannot be read, which leads to the error log below.
            String projectName = "";
            try {
            	projectName = design.getName();
			} catch (FesaException e) {
				LOGGER.error(e.getMessage());
			}
            
                if (!projectName.isEmpty()) {
                    File fProject = PluginUtils.getWorkspaceProject(projectName);

                    File classDesign = FesaProjectUtils.getClassDocument(projectName);
                    // The document to validate is built from a path: the project's absolute path
                    // joined with the class document's path.
                    FesaDocument document = new FesaDocument(fProject.getAbsolutePath() + File.separator + classDesign.getPath());
                    final Validator validator = new Validator();
                    List<FesaDocumentError> errors = validator.validate(document, false);

                    // The wizard opens only when the validation results contain no error;
                    // otherwise nothing is inserted and only a log line is written.
                    if (!Validator.containsError(errors)) {
                        PropertyInsertionWizard propertyInsertionWizard = new PropertyInsertionWizard(this, design);
                        Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
                        WizardDialog wizard = new WizardDialogWithCallbacks(shell, propertyInsertionWizard, propertyInsertionWizard);
                        wizard.open();
                    } else {
                        LOGGER.error("Property insertion wizard can only be used on valid FESA class designs.");
                    }
                } else {
                    LOGGER.error("Project name could not be determined.");
                }
            manager.endNodeAction(this);
           
        }
    }

    /**
     * Inserts the property together with its server actions.
     * 
     * @return the property element, or null if the insertion failed
     */
    public Element insertProperty(DesignClass design, String propertyName, boolean isGlobalDevice, String propertyType, String getActionName, String setActionName, boolean multiplexedOrCycleBoundFlag ) {

        Element property = null;
        Element getServerAction = null;
        Element setServerAction = null;
        try {
            Document document = design.getXmlDocument();
            String capitalizePropertyName = StringUtils.capitalizeFirstLetter(propertyName);
            
            property = createProperty(document, isGlobalDevice, propertyType);
            property.setAttribute("name", capitalizePropertyName);
            
            // Acquisition types get cycle-bound when the design's FESA version is at least the
            // static threshold, and multiplexed otherwise; every other type gets multiplexed.
            // Either attribute carries the flag as "true" or "false".
            if (propertyType.equals("acquisition-property") || propertyType.equals("GSI-Acquisition-Property")) {
				if (design.getFesaVersion().greaterOrEqual(fesaVersionCompatibleforCycleBound)){
            	   property.setAttribute("cycle-bound", String.valueOf(multiplexedOrCycleBoundFlag));
            	} else {
            		property.setAttribute("multiplexed", String.valueOf(multiplexedOrCycleBoundFlag));
            	}
            } else {
            	property.setAttribute("multiplexed", String.valueOf(multiplexedOrCycleBoundFlag));
            }    
            
            // Status and alarm properties are returned without any server action.
            if((propertyType.equals("GSI-Status-Property") || propertyType.equals("alarm-details-property")
            || propertyType.equals("alarm-event-property"))){
            	return property;
            }
            // Action rules by type: command-property gets only a set action, acquisition-property
            // and GSI-Acquisition-Property get only a get action, and other types such as
            // GSI-Setting-Property get both.
            if (!propertyType.equals("command-property")){
                // The chained assignment records the element in getServerAction so that the catch
                // block can remove it.
                Element serverAction = getServerAction = createServerActions(document, "get-server-action");
            	serverAction.setAttribute("name", getActionName);
            	serverAction.setAttribute("implementation", DesignClass.ImplementationType.DEFAULT.toString());
            	
            	// When the property contains a get-action/server-action-ref element, it is pointed
            	// at the new action by name; if not, the action is still created but left
            	// unlinked.
            	Element serverActionRef = design.getSingleElement(property, "get-action/server-action-ref");
            	if (serverActionRef != null){
            	    serverActionRef.setAttribute("server-action-name-ref", getActionName);
            	}
            }
            if (!propertyType.equals("acquisition-property") && !propertyType.equals("GSI-Acquisition-Property")){
            	Element serverAction = setServerAction = createServerActions(document, "set-server-action");
            	serverAction.setAttribute("name", setActionName);
            	serverAction.setAttribute("implementation", DesignClass.ImplementationType.DEFAULT.toString());
            	
            	Element serverActionRef = design.getSingleElement(property, "set-action/server-action-ref");
            	if (serverActionRef != null){
            		serverActionRef.setAttribute("server-action-name-ref", setActionName);
            	}
            }
           
        } catch (Exception e) {
            // Any failure undoes the partial insert: each element created so far is removed and
            // null is returned, and a null property makes insertReferences do nothing.
            LOGGER.error( "Could not insert property: {}", e.getMessage());

            // clean up the document
            removeElement(property);
            removeElement(getServerAction);
            removeElement(setServerAction);

            return null;
        } 

        return property;
    }

    public void insertReferences(Element property, List<Element> fieldsToReference) {

        // A null property, as returned after a failed insert, is skipped.
        if (property != null) {
            // Uses this action's manager, which for the title-only constructor exists only after
            // run has been called.
            ReferenceInsertionAction referencesAction = new ReferenceInsertionAction(manager, property);
            referencesAction.insertReferences(fieldsToReference);
        }
    }

    public Element createProperty(Document document, boolean isGlobalDevice, String propertyType) throws TransformerException {

        // Looks up or creates root/interface/global-interface or device-interface/category through
        // getOrCreateChildElement, then createCompleteElement adds the propertyType element there;
        // e.g. a non-global acquisition-property goes under
        // interface/device-interface/acquisition.
        Element intrf = getOrCreateChildElement(document.getDocumentElement(), "interface");
        String device = isGlobalDevice ? "global-interface" : "device-interface";
        Element deviceInterface = getOrCreateChildElement(intrf, device);
        Element category = getOrCreateChildElement(deviceInterface, getCategory(propertyType));

        return createCompleteElement(category, propertyType);
    }


    public Element createServerActions(Document document, String actionType) throws TransformerException {

        // Server actions go under a root-level actions element; e.g. actionType get-server-action
        // yields actions/get-server-action.
        Element actions = getOrCreateChildElement(document.getDocumentElement(), "actions");

        return createCompleteElement(actions, actionType);
    }

    /**
     * Maps acquisition-property, GSI-Status-Property, GSI-Acquisition-Property and both alarm
     * types to acquisition; GSI-Setting-Property and any unlisted type, such as command-property,
     * map to setting.
     */
    private String getCategory(String propertyType) {
        switch (propertyType) {
            case "acquisition-property":
            	return "acquisition";
            case "GSI-Setting-Property":
            	return "setting";
            case "GSI-Status-Property":
            	return "acquisition";
            case "GSI-Acquisition-Property":
            	return "acquisition";
            case "alarm-details-property":
            	return "acquisition";
            case "alarm-event-property":
            	return "acquisition";
            default:
                return "setting";
        }
    }

	/**
	 * Instance getter for the static threshold, so it returns the same value on every instance.
	 */
	public Version getFesaVersionCompatibleforCycleBound() {
		return fesaVersionCompatibleforCycleBound;
	}

	/**
	 * Parses the string into a Version; a FesaException from the parse reaches the caller, and the
	 * previous threshold stays in place.
	 */
	public static  void setFesaVersionCompatibleforCycleBound(String fesaVersionCompatibleforCycleBound) throws FesaException {
		PropertyInsertionAction.fesaVersionCompatibleforCycleBound = new Version(
				fesaVersionCompatibleforCycleBound);
	}
}
