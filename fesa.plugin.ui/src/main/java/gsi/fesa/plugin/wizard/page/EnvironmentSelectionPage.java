/*
 * Wizard page offering four radio buttons for the release environment and colouring the wizard
 * background to match. The current environment from the ReleaseManager preselects a button. Each
 * selection change looks up the matching ReleaseEnvironment by name in the list given to the
 * constructor. It then makes that environment current in the ReleaseManager and points the
 * DataBaseManager at its database straight away, before the wizard finishes. The button labels and
 * the names matched in createControl, setColor and getSelectedEnvironment must all equal the
 * environment names for the lookup to succeed.
 */
package gsi.fesa.plugin.wizard.page;

import cern.fesa.control.database.DataBaseManager;
import cern.fesa.control.release.ReleaseEnvironment;
import cern.fesa.control.release.ReleaseManager;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.utils.service.ServiceLocator;

import java.util.List;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnvironmentSelectionPage extends WizardPage implements Listener, SelectionListener {
	private static final Logger LOGGER = LoggerFactory.getLogger(EnvironmentSelectionPage.class);
	private static final ReleaseManager RELEASE_MANAGER = ServiceLocator.getService(ReleaseManager.class);

	private List<ReleaseEnvironment> releaseEnvironments;
	
	/**
	 * Read once when the page object is created; createControl uses it to preselect a button, and
	 * setColor uses it as a second match besides the button state.
	 */
	private ReleaseEnvironment selectedEnvironment = RELEASE_MANAGER.getCurrentReleaseEnvironment(); 
		
	private Button btnDev = null;
	private Button btnInt = null;
	private Button btnPro = null;
	private Button btnSemiPro = null;
	
	public EnvironmentSelectionPage(List<ReleaseEnvironment> releaseEnvironments) {
		super(Messages.get(Message.SELECT_ENVIRONMENT_TITLE));
		this.setTitle(Messages.get(Message.SELECT_ENVIRONMENT_TITLE));
		this.setDescription(Messages.get(Message.SELECT_ENVIRONMENT_DESCRIPTION));
		this.setReleaseEnvironments(releaseEnvironments);
	}


	@Override
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		setControl(container);
		GridLayout layout = new GridLayout(1, false);
		container.setLayout(layout);
				
		Group dbGroup = new Group(container, SWT.NONE);
		dbGroup.setText(Messages.get(Message.SELECT_ENVIRONMENT_TITLE));
		layout = new GridLayout(1, false);
		dbGroup.setLayout(layout);
		GridData dataLayout = new GridData(SWT.FILL, SWT.CENTER, true, false);
		dbGroup.setLayoutData(dataLayout);

		
		btnDev = new Button(dbGroup, SWT.RADIO);
		btnDev.setText("Development");
		btnDev.addSelectionListener(this);
		btnInt = new Button(dbGroup, SWT.RADIO);
		btnInt.setText("Integration");
		btnInt.addSelectionListener(this);
		btnSemiPro = new Button(dbGroup, SWT.RADIO);
		btnSemiPro.setText("inUse");
		btnSemiPro.addSelectionListener(this);
		btnPro = new Button(dbGroup, SWT.RADIO);
		btnPro.setText("Production");
		btnPro.addSelectionListener(this);
	
		
		// A current environment whose name matches none of the four labels leaves every button
		// unselected.
		if (selectedEnvironment.getName().equals("Development")){
			btnDev.setSelection(true);
		}
		else if (selectedEnvironment.getName().equals("Integration")){
			btnInt.setSelection(true);
		}
		else if (selectedEnvironment.getName().equals("inUse")){
			btnSemiPro.setSelection(true);
		}
		else if (selectedEnvironment.getName().equals("Production")){
			btnPro.setSelection(true);
		}
			
		// Keeps the container's own background for getDefaultColor; setColor then paints the
		// parent composite, not the container.
		setDefaultColor(container.getBackground());
		setColor(parent);
		

		// The page counts as complete from the start, since either a button is preselected or
		// getSelectedEnvironment falls back to Development.
		setPageComplete(true);
	}

	public boolean getRTUsage() {
		return false;
	}

	@Override
	public void handleEvent(Event event) {
	}


	@Override
	public void widgetDefaultSelected(SelectionEvent event) {
		// In an SWT radio group, a change fires a selection event for the button losing selection
		// as well as for the one gaining it, so this can run twice per change. Both runs read the
		// same button states afterwards, so they reach the same result.
		if (event.widget == btnDev){
			setColor(this.getControl().getParent());
			LOGGER.info("Releasing into development environment.");
		} else if (event.widget == btnInt){
			setColor(this.getControl().getParent());
			LOGGER.info("Releasing into integration environment.");
		} else if (event.widget == btnSemiPro){
			setColor(this.getControl().getParent());
			LOGGER.info("Releasing into productive environment (in use!).");
		} else if (event.widget == btnPro){
			setColor(this.getControl().getParent());
			LOGGER.info("Releasing into productive environment.");
		}
		
		// The environment is taken from the button states rather than from event.widget, and it is
		// made current in both services at once, so the switch already holds while the wizard is
		// still open.
		selectedEnvironment = getSelectedEnvironment();
		ServiceLocator.getService(ReleaseManager.class).setCurrentReleaseEnvironment(selectedEnvironment);
		ServiceLocator.getService(DataBaseManager.class).setReleaseDatabase(selectedEnvironment.getDatabaseEnvironment());
	}


	@Override
	public void widgetSelected(SelectionEvent event) {
		// Plain and default selection are handled the same way.
		widgetDefaultSelected(event);
	}


	@Override
	public boolean isPageComplete() {
		return super.isPageComplete();
	}
	
	public ReleaseEnvironment getSelectedEnvironment() {
		// Falls back to Development when no button is selected. For example, with Integration
		// ticked the loop picks the environment named "Integration". If several entries share the
		// name, the last one in the list wins, and with no match the result is null.
		String selection = "Development";
		
		if (btnDev.getSelection()){
			selection = "Development";
		}
		else if (btnInt.getSelection()){
			selection = "Integration";
		}
		else if (btnSemiPro.getSelection()){
			selection = "inUse";
		}
		else if (btnPro.getSelection()){
			selection = "Production";
		}
		
		ReleaseEnvironment environment = null;
		for (ReleaseEnvironment r : releaseEnvironments) {
			if (r.getName().equals(selection)) {
				environment = r;
			}
		}
		
		return environment;
	}
	
	/**
	 * All four checks run in turn and each match replaces the background, so when several match,
	 * the last one wins. For example, if selectedEnvironment is Development and Production is
	 * ticked, the parent ends up in the production colour. Each match creates a new Color from the
	 * PluginUtils colour value.
	 */
	private void setColor(Composite parent){	
		//check development
		if (btnDev.getSelection() || selectedEnvironment.getName().equals("Development")) {
			parent.setBackground(new Color(Display.getCurrent(), PluginUtils.ENV_DEVELOPMENT_COLOR));
		}
		//check integration
		if (btnInt.getSelection() || selectedEnvironment.getName().equals("Integration")) {
			parent.setBackground(new Color(Display.getCurrent(), PluginUtils.ENV_INTEGRATION_COLOR));
		}
		//check inUse
		if (btnSemiPro.getSelection() || selectedEnvironment.getName().equals("inUse")) {
			parent.setBackground(new Color(Display.getCurrent(), PluginUtils.ENV_INUSE_COLOR));
		}
		//check production
		if (btnPro.getSelection() || selectedEnvironment.getName().equals("Production")) {
			parent.setBackground(new Color(Display.getCurrent(), PluginUtils.ENV_PRODUCTION_COLOR));
		}
	}


	public void setReleaseEnvironments(List<ReleaseEnvironment> releaseEnvironments) {
		this.releaseEnvironments = releaseEnvironments;
	}


	public Color getDefaultColor() {
		return defaultColor;
	}


	public void setDefaultColor(Color defaultColor) {
		this.defaultColor = defaultColor;
	}

	private Color defaultColor;
}
