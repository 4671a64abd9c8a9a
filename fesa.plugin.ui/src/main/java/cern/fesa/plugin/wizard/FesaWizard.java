package cern.fesa.plugin.wizard;

import cern.fesa.plugin.core.PluginUtils;

import org.eclipse.jface.wizard.Wizard;

/**
 * Abstract class for all FESA wizards.
 */
public abstract class FesaWizard extends Wizard {

    /**
     * Constructor.
     */
    protected FesaWizard() {
        // Runs in every subclass constructor before its fields are set. No container exists yet,
        // so getShell() gives null here.
        PluginUtils.checkWindowsOS(getClass().getSimpleName(), getShell(), true);
    }

}
