/*
 * Shows three checkboxes in two groups, a database export choice and two file-update choices, and
 * exposes their states through getters for the wizard. The buttons are created in createControl,
 * so the getters can only be used after that call.
 */
package gsi.fesa.plugin.wizard.page;

import gsi.fesa.plugin.message.MessageGSI;
import gsi.fesa.plugin.message.MessagesGSI;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

/**
 * This page lets the user choose whether the instance is exported to the
 * database and whether the start file and/or the FEX zip file on the server
 * should be updated.
 */
public class UpdateFECConfigurationPage extends WizardPage {
    /**
     * Null until createControl runs.
     */
    private Button dbExport;
    private Button startFile;
    private Button fexZipFile;

    public UpdateFECConfigurationPage() {
        super(MessagesGSI.get(MessageGSI.UPDATE_FEC_CONFIGURATION));
        setTitle(MessagesGSI.get(MessageGSI.UPDATE_FEC_CONFIGURATION));
        setDescription(MessagesGSI.get(MessageGSI.UPDATE_FEC_CONFIGURATION_DESCRIPTION));
    }

    @Override
    public void createControl(Composite parent) {
        Composite container = new Composite(parent, SWT.NULL);
        setControl(container);
        GridLayout layout = new GridLayout(1, false);
        container.setLayout(layout);

        Group dbGroup = new Group(container, SWT.NONE);
        dbGroup.setText("Database");
        layout = new GridLayout(1, false);
        dbGroup.setLayout(layout);
        GridData dataLayout = new GridData(SWT.FILL, SWT.CENTER, true, false);
        dbGroup.setLayoutData(dataLayout);

        // Database export starts unticked.
        dbExport = new Button(dbGroup, SWT.CHECK);
        dbExport.setText(MessagesGSI.get(MessageGSI.EXPORT_INSTANCE_TO_DATABASE));
        dataLayout = new GridData(SWT.BEGINNING, SWT.CENTER, true, false);
        dbExport.setLayoutData(dataLayout);

        Group filesGroup = new Group(container, SWT.NONE);
        filesGroup.setText("Files");
        layout = new GridLayout(1, false);
        filesGroup.setLayout(layout);
        dataLayout = new GridData(SWT.FILL, SWT.CENTER, true, false);
        filesGroup.setLayoutData(dataLayout);
        
        // Start-file update starts unticked.
        startFile = new Button(filesGroup, SWT.CHECK);
        startFile.setText(MessagesGSI.get(MessageGSI.UPDATE_FEC_CONFIGURATION_STARTFILE));
        dataLayout = new GridData(SWT.BEGINNING, SWT.CENTER, true, false);
        startFile.setLayoutData(dataLayout);
        
        fexZipFile = new Button(filesGroup, SWT.CHECK);
        fexZipFile.setText(MessagesGSI.get(MessageGSI.UPDATE_FEX_ZIP_FILE_ON_SERVER));
        dataLayout = new GridData(SWT.BEGINNING, SWT.CENTER, true, false);
        fexZipFile.setLayoutData(dataLayout);
        fexZipFile.setEnabled(true);
        // The zip-file update is the only option ticked by default.
        fexZipFile.setSelection(true);

        // Every combination of ticks is accepted, so the page is complete from the start.
        setPageComplete(true);
    }

    /**
     * Reads the live widget state, so it reflects the user's latest click.
     */
    public boolean getExportToDatabase() {
        return dbExport.getSelection();
    }
    
    public boolean getUpdateStartfile() {
    	return startFile.getSelection();
    }
    
    public boolean getUpdateFEXzipfile() {
    	return fexZipFile.getSelection();
    }
}
