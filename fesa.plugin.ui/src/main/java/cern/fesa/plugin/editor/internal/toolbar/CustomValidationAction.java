/*
 * Toolbar action that opens a dialog for choosing temporary validation rules on the instantiation
 * document shown in the viewer, then prints any resulting messages to the console. super.run()
 * supplies the manager, and the dialog runs inside a single begin/end node action.
 */
package cern.fesa.plugin.editor.internal.toolbar;

import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.core.UIPreferences;
import cern.fesa.plugin.dialog.SelectTemporaryValidationRulesDialog;

import java.util.List;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMDocument;

public class CustomValidationAction extends BaseToolBarAction {

    private static final String CUSTOM_VALIDATION_RULES = "Configure custom validation rules";

    public CustomValidationAction() {
        super(CUSTOM_VALIDATION_RULES);
        setImageDescriptor(UIPreferences.VALID_DOC);
    }

    public String getUndoDescription() {
        return CUSTOM_VALIDATION_RULES;
    }

    @Override
    public void run() {
        // Must come first, because it creates the manager that validateEdit uses below.
        super.run();
        if (validateEdit(manager.getModel(), manager.getWorkbenchWindowShell())) {
            manager.beginNodeAction(this);
            // The design is wrapped anew from the current viewer input on every run.
            InstantiationClass design = new InstantiationClass((IDOMDocument) viewer.getInput());
            Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
            final SelectTemporaryValidationRulesDialog customValidationRulesDialog = new SelectTemporaryValidationRulesDialog(shell, design);
            // Cancelling the dialog prints nothing; on OK, an empty message list also prints
            // nothing.
            if (customValidationRulesDialog.open() == Window.OK) {
                List<FesaDocumentError> warnings = customValidationRulesDialog.getMessages();
                if (!warnings.isEmpty()) {
                    PluginUtils.printValidationResultsToConsole(warnings);
                }
            }
            manager.endNodeAction(this);
        }
    }
}
