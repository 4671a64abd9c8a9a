/*
 * Wizard page listing the FECs found for the project of the given FESA files and letting the user
 * pick one, several or all of them; getSelectedFECs reads the choice back. When no FECs exist, the
 * page shows only a note and reports a list holding one empty string.
 */
package gsi.fesa.plugin.wizard.page;

import cern.fesa.control.resource.DeployUnitProjectLocator;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;

public class FecSelectionPage extends WizardPage implements Listener, SelectionListener {
	private Button allFECs;
	private List fecListBox;
	
	private java.util.List<File> fecs;
	
	public FecSelectionPage(java.util.List<IFile> fesaFiles){
		super(Messages.get(Message.SELECT_FEC_TITLE));
		
		this.setTitle(Messages.get(Message.SELECT_FEC_TITLE));
		this.setDescription(Messages.get(Message.SELECT_FEC_DESCRIPTION));
		for (IFile fesaFile : fesaFiles) {
			IProject project = fesaFile.getProject();
			// Each pass replaces the list, so only the project of the last file in fesaFiles
			// supplies the FECs.
			fecs = DeployUnitProjectLocator.getFECs(project.getLocation().toFile());
			
		}
	}
	
	@Override
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		setControl(container);
		// With no FECs, no widgets are created and allFECs stays null, and getSelectedFECs relies
		// on that null.
		if (fecs.isEmpty() == false) {
			GridLayout layout = new GridLayout(1, false);
			container.setLayout(layout);
			allFECs = new Button(container, SWT.CHECK);
			allFECs.setText(Messages.get(Message.SELECT_ALL_FECS));
			GridData dataLayout = new GridData(SWT.CENTER, SWT.CENTER, true, true);
			allFECs.setLayoutData(dataLayout);
			
			// The items are the FEC file names, sorted, so index 0 selected below is the
			// alphabetically first name.
			String [] fecarray = new String[fecs.size()];
			for(int i=0;i<fecs.size();i++){
				fecarray[i]=fecs.get(i).getName();
			}
			fecListBox = new List(container, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
			fecListBox.addSelectionListener(this);
			fecListBox.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
			Arrays.sort(fecarray);
			fecListBox.setItems(fecarray);
			
			// select first fec by default
			fecListBox.select(0);
			allFECs.addListener(SWT.Selection, this);
		} else {
			setDescription("No FECs available / required for FESA classes.");
		}
		setPageComplete(true);
	}
	
	/**
	 * Returns the selected FECs, or a list holding a single empty string if none is selected.
	 * @return selected FECs
	 */
	public java.util.List<String> getSelectedFECs() {
		if (allFECs != null) {
			// With the check box ticked, every item is returned in list order, regardless of the
			// list's own selection.
			if (allFECs.getSelection()) {
				return Arrays.asList(fecListBox.getItems());
			} else if (fecListBox.getSelectionCount() == 1) {
				return Collections.singletonList(fecListBox.getItem(fecListBox.getSelectionIndex()));
			} else if (fecListBox.getSelectionCount() > 1) {
				int[] indices = fecListBox.getSelectionIndices();
				java.util.List<String> list = new ArrayList<String>();
				for (int index : indices) {
					list.add(fecListBox.getItem(index));
				}
	
				return list;
			} else {
				return Collections.singletonList("");
			}
		} else {
			return Collections.singletonList("");
		}
	}

	@Override
	public void handleEvent(Event event) {
		// Ticking the box selects all items and disables the list; unticking re-enables the list
		// but leaves every item selected.
		fecListBox.selectAll();
		fecListBox.setEnabled(!allFECs.getSelection());
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent event) {
		// The page is complete only while the list has at least one selected item.
		if (fecListBox.getItemCount() > 0 && fecListBox.getSelectionIndex() != -1) {
			setPageComplete(true);
		} else {
			setPageComplete(false);
		}
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		widgetDefaultSelected(event);
	}
}
