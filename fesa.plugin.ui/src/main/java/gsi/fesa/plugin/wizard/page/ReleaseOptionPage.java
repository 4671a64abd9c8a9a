/*
 * Builds the release options page for a deploy unit: a real-time checkbox, a custom timing script
 * choice with path box and browse button, a post-release shell script choice of the same shape,
 * and a comfort functions checkbox. The constructor looks up FECs from the project location,
 * createControl builds the widgets only when that lookup found some, and handleEvent enables,
 * disables and fills the path controls as boxes are ticked or files are picked. Each getter falls
 * back to false or an empty path when the widgets were never built. Building the page also copies
 * a stored preference into a static LabParameters field.
 */
package gsi.fesa.plugin.wizard.page;

import cern.fesa.control.configuration.LabParameters;
import cern.fesa.control.resource.DeployUnitProjectLocator;
import cern.fesa.plugin.core.Activator;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import java.io.File;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * Page providing options for the FEC deploy-unit 
 */
public class ReleaseOptionPage extends WizardPage implements Listener, SelectionListener {
	private Button useRT;
	private Button useCustomTimingScript;
	private Text timingscriptpathBox;
	private Button browseForTimingScript;
	private Button runScriptAfterRelease;
	private Text scriptpathBox;
	private Button browseForScript;
	private Button useComfortFunctions;

	private List<File> fecs;

	public ReleaseOptionPage(List<IFile> fesaFiles) {
		super("Release options");
		setTitle("Release options");
		setDescription("Release options");

		for (final IFile fesaFile : fesaFiles) {
			final IProject project = fesaFile.getProject();
			// Each iteration reassigns fecs, so the value kept comes from the last file's project.
			fecs = DeployUnitProjectLocator.getFECs(project.getLocation().toFile());
		}	
	}

	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		setControl(container);

		// Widgets exist only when FECs were found; otherwise every widget field stays null, which
		// the getters and isPageComplete test for.
		if (!fecs.isEmpty()) {
			GridLayout layout = new GridLayout(1, false);
			container.setLayout(layout);

			useRT = new Button(container, SWT.CHECK);
			useRT.setText("Use RT functionality on FEC");
			GridData dataLayout = new GridData(SWT.LEFT, SWT.CENTER, true, true);
			useRT.setLayoutData(dataLayout);
			
			Group customTimingScriptGroup = new Group(container, SWT.NONE);
			customTimingScriptGroup.setText("Custom timing Script");
			customTimingScriptGroup.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
			layout = new GridLayout(1, false);
			customTimingScriptGroup.setLayout(layout);

			useCustomTimingScript = new Button(customTimingScriptGroup, SWT.CHECK);
			useCustomTimingScript.setText("Use custom timing script");
			dataLayout = new GridData(SWT.LEFT, SWT.CENTER, true, true);
			useCustomTimingScript.setLayoutData(dataLayout);
			// Ticking this box is what enables the path box and browse button below.
			useCustomTimingScript.addListener(SWT.Selection, this);

			timingscriptpathBox = new Text(customTimingScriptGroup, SWT.BORDER);
			timingscriptpathBox.setData("...");
			timingscriptpathBox.setFocus();
			dataLayout = new GridData(SWT.FILL, SWT.CENTER, true, false);
			timingscriptpathBox.setLayoutData(dataLayout);
			timingscriptpathBox.addListener(SWT.Modify, this);
			// Path box and browse button start disabled until the custom timing script box is
			// ticked.
			timingscriptpathBox.setEnabled(false);

			browseForTimingScript = new Button(customTimingScriptGroup, SWT.PUSH);
			browseForTimingScript.setText(Messages.get(Message.BROWSE));
			browseForTimingScript.addListener(SWT.Selection, this);
			browseForTimingScript.setEnabled(false);

			IPreferenceStore prefs = Activator.getDefault().getPreferenceStore();
			// The saved preference is written into the shared static field as a side effect of
			// building the page, then mirrored into the checkbox so it opens in the stored state.
			LabParameters.USE_RT_FUNCTIONALITY_ON_FEC = prefs.getBoolean("PREF_USE_RT_FUNCTIONALITY_ON_FEC");
			useRT.setSelection(LabParameters.USE_RT_FUNCTIONALITY_ON_FEC);
			useRT.addListener(SWT.Selection, this);

			Group customShellScriptGroup = new Group(container, SWT.NONE);
			customShellScriptGroup.setText("Custom Shell Script");
			customShellScriptGroup.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
			layout = new GridLayout(1, false);
			customShellScriptGroup.setLayout(layout);

			runScriptAfterRelease = new Button(customShellScriptGroup, SWT.CHECK);
			runScriptAfterRelease.setText("Run custom script after release");
			dataLayout = new GridData(SWT.LEFT, SWT.CENTER, true, true);
			runScriptAfterRelease.setLayoutData(dataLayout);
			runScriptAfterRelease.addListener(SWT.Selection, this);

			scriptpathBox = new Text(customShellScriptGroup, SWT.BORDER);
			scriptpathBox.setData("...");
			scriptpathBox.setFocus();
			dataLayout = new GridData(SWT.FILL, SWT.CENTER, true, false);
			scriptpathBox.setLayoutData(dataLayout);
			scriptpathBox.addListener(SWT.Modify, this);
			scriptpathBox.setEnabled(false);

			browseForScript = new Button(customShellScriptGroup, SWT.PUSH);
			browseForScript.setText(Messages.get(Message.BROWSE));
			browseForScript.addListener(SWT.Selection, this);
			browseForScript.setEnabled(false);

			Group comfortFunctionGroup = new Group(container, SWT.NONE);
			comfortFunctionGroup.setText("FEC comfort functions");
			comfortFunctionGroup.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
			layout = new GridLayout(1, false);
			comfortFunctionGroup.setLayout(layout);

			useComfortFunctions = new Button(comfortFunctionGroup, SWT.CHECK);
			useComfortFunctions.setText("Use FEC comfort functions");
			dataLayout = new GridData(SWT.LEFT, SWT.CENTER, true, true);
			// No listener here; this state is only read later through getComfortFunctionsUsage.
			useComfortFunctions.setLayoutData(dataLayout);

			// Resizes the wizard shell to fit the added groups.
			getShell().pack();
		} else {
			setDescription("No release options for FESA classes OR no FECs for FESA deploy-unit release available.");
		}

		// With FECs present, isPageComplete below ignores this flag. Without FECs there are no
		// options to set, so the page is complete.
		setPageComplete(fecs.isEmpty());
	}

	/**
	 * False when no FECs were found, since the checkbox was then never created.
	 */
	public boolean getRTUsage()  {
		if (useRT != null) {
			return useRT.getSelection();
		} else {
			return false;
		}
	}
	
	public boolean getScriptUsage()  {
		if (runScriptAfterRelease != null) {
			return runScriptAfterRelease.getSelection();
		} else {
			return false;
		}
	}
	
	public String getScriptLocation() {
		if (scriptpathBox != null) {
			return scriptpathBox.getText();
		} else {
			return "";
		}
	}

	public boolean getCustomTimingScriptUsage()  {
		if (useCustomTimingScript != null) {
			return useCustomTimingScript.getSelection();
		} else {
			return false;
		}
	}
	
	public String getTimingScriptLocation() {
		if (timingscriptpathBox != null) {
			return timingscriptpathBox.getText();
		} else {
			return "";
		}
	}

	public boolean getComfortFunctionsUsage()  {
		if (useComfortFunctions != null) {
			return useComfortFunctions.getSelection();
		} else {
			return false;
		}
	}

	/**
	 * Dispatches on the source widget. Modify events from the two path boxes match no branch, so
	 * typing a path only marks the page complete.
	 */
	public void handleEvent(Event event) {
		setPageComplete(true);
		if (event.widget == runScriptAfterRelease) {
			if (runScriptAfterRelease.getSelection()) {
				scriptpathBox.setEnabled(true);
				browseForScript.setEnabled(true);
			} else {
				scriptpathBox.setEnabled(false);
				browseForScript.setEnabled(false);
			}	
		} else if (event.widget == browseForScript) {
			FileDialog fileDialog = new FileDialog(getShell());
			// Shell scripts are offered first, with all files as the second filter.
			fileDialog.setFilterExtensions(new String[] {"*.sh", "*"});
			// A cancelled dialog returns null and leaves the current path untouched.
			String path = fileDialog.open();
			if (path != null) {
				scriptpathBox.setText(path);
			}
		} else if (event.widget == useRT) {
			// Any toggle of the real-time box, ticked or unticked, clears the timing script path,
			// unticks its checkbox and disables its path box and browse button.
			timingscriptpathBox.setText("");
			timingscriptpathBox.setEnabled(false);
			useCustomTimingScript.setSelection(false);
			browseForTimingScript.setEnabled(false);
		} else if (event.widget == useCustomTimingScript) {
			if (useCustomTimingScript.getSelection()) {
				timingscriptpathBox.setEnabled(true);
				browseForTimingScript.setEnabled(true);
			} else {
				timingscriptpathBox.setEnabled(false);
				browseForTimingScript.setEnabled(false);
			}	
		} else if (event.widget == browseForTimingScript) {
			FileDialog fileDialog = new FileDialog(getShell());
			// The dialog opens in a fixed starting directory.
			fileDialog.setFilterPath("/common/export/nfsinit/global/");
			fileDialog.setFilterExtensions(new String[] {"*"});
			String path = fileDialog.open();
			if (path != null) {
				timingscriptpathBox.setText(path);
			}
		}
	}

	/**
	 * Intentionally empty; every event used by this page is routed through handleEvent.
	 */
	public void widgetDefaultSelected(SelectionEvent event) {
	}

	public void widgetSelected(SelectionEvent event) {
		widgetDefaultSelected(event);
	}

	/**
	 * Once the widgets exist, completion follows the real-time checkbox's visibility and ignores
	 * the flag set by setPageComplete; without them the base flag applies.
	 */
	public boolean isPageComplete() {
		if (useRT != null) {
			if (useRT.isVisible()) {
				return true;
			} else {
				return false;
			}
		} else {
			return super.isPageComplete();
		}
	}
}
