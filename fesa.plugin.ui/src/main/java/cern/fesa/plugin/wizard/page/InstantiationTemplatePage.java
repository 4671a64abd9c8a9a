/*
 * A wizard page that lets the user either define a new instance or clone an existing instance
 * file. Choosing the clone radio button enables the path field and the Browse button. Each change
 * to the path is then checked: the file must exist and validation must report no error, otherwise
 * an error is shown and the page is marked incomplete. Every widget event goes through the one
 * handleEvent method, which tells the widgets apart and keeps cloneInstanceSelected up to date.
 * getInstanceToClone reads that flag and the path field afterwards.
 */
package cern.fesa.plugin.wizard.page;

import cern.fesa.control.validation.Validator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.plugin.message.ErrorMessage;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * This wizard page lets the user choose how a new instance is defined: 
 * cloned from an existing instance file or defined from scratch.
 *  
 */
public class InstantiationTemplatePage extends WizardPage implements Listener {

	private final String duPath;
	private Composite baseInstanceChoiceContainer;
	private Text customTemplatePath;	
	private Button instanceBrowseButton;
	private Button newInstanceButton;
	private Button cloneInstanceButton;
	/**
	 * Mirrors the clone radio button and is written only in handleEvent; it starts false to match
	 * the preselected "new instance" button.
	 */
	private boolean cloneInstanceSelected;
	/**
	 * Shared by every page of this class.
	 */
	protected static final Validator VALIDATOR = new Validator();

	/**
	 * Constructor.
	 * 
	 * @param duPath
	 *            the directory the instance file dialog starts in.
	 */
	public InstantiationTemplatePage(String duPath) {
		// The same message serves as both page name and title, and no image is given.
		super(Messages.get(Message.SELECT_BASE_INSTANCE_FILE_TITLE), Messages.get(Message.SELECT_BASE_INSTANCE_FILE_TITLE), null);
		setDescription(Messages.get(Message.SELECT_BASE_INSTANCE_FILE_DESCRIPTION));
		this.duPath = duPath;
	}

	@Override
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		setControl(container);

		GridLayout layout = new GridLayout(2, false);
		container.setLayout(layout);
		
		// Choice between a new and a cloned instance
		baseInstanceChoiceContainer = new Composite(container, SWT.NONE);
		// One column, so the two radio buttons stack vertically; the span of 2 lets the choice row
		// cover both outer columns.
		layout = new GridLayout(1, false);
		baseInstanceChoiceContainer.setLayout(layout);
		GridData gridData = new GridData(SWT.FILL, SWT.TOP, true, false);
		gridData.horizontalSpan = 2;
		baseInstanceChoiceContainer.setLayoutData(gridData);
		
		// The path field fills the first outer column and the Browse button takes the second.
		customTemplatePath = new Text(container, SWT.BORDER | SWT.SINGLE);
		gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		customTemplatePath.setLayoutData(gridData);

		instanceBrowseButton = new Button(container, SWT.PUSH);
		instanceBrowseButton.setText(Messages.get(Message.BROWSE));

		// Modify fires on typing and on setText from Browse, so every path change is validated.
		customTemplatePath.addListener(SWT.Modify, this);
		instanceBrowseButton.addListener(SWT.Selection, this);
		
		customTemplatePath.setEnabled(false);
		instanceBrowseButton.setEnabled(false);
		
		newInstanceButton = new Button(baseInstanceChoiceContainer, SWT.RADIO);
		newInstanceButton.setText(Messages.get(Message.NEW_INSTANCE));
		newInstanceButton.addListener(SWT.Selection, this);
		// New instance is the default, and the page is left complete because nothing here marks it
		// incomplete.
		newInstanceButton.setSelection(true);
		
		cloneInstanceButton = new Button(baseInstanceChoiceContainer, SWT.RADIO);
		cloneInstanceButton.setText(Messages.get(Message.CLONE_EXISTING_INSTANCE));
		cloneInstanceButton.addListener(SWT.Selection, this);
		cloneInstanceButton.setSelection(false);
		
		baseInstanceChoiceContainer.pack();
		baseInstanceChoiceContainer.getParent().layout();
		
		customTemplatePath.setEnabled(false);
		instanceBrowseButton.setEnabled(false);
	}
	
	/**
	 * Returns the instance to clone, or null if no pre-existing instance has been selected (new instance to be defined).
	 * 
	 * @return the instance to clone, or null if no pre-existing instance has been selected (new instance to be defined).
	 */
	public FesaDocument getInstanceToClone() {
		// A new FesaDocument is built from the current text on each call; this method does not
		// check the path itself, and only the page completeness set by checkInstanceValidity does.
		if(cloneInstanceSelected) {
			return new FesaDocument(customTemplatePath.getText());
		}
		return null;
	}

	/**
	 * Exactly one of three outcomes sets the error message and completeness: missing file, file
	 * whose validation contains an error, or valid file, which clears the error.
	 */
	private void checkInstanceValidity(String instancePath) {
		FesaDocument instance = new FesaDocument(instancePath);

		boolean complete;

		if (!instance.exists()) {
			setErrorMessage(Messages.getError(ErrorMessage.INVALID_PATH, instance.getAbsolutePath()));
			complete = false;
		} else if (Validator.containsError(VALIDATOR.validate(instance, false))) {
			setErrorMessage(Messages.getError(ErrorMessage.INVALID_FILE, instance.getAbsolutePath()));
			complete = false;
		} else {
			setErrorMessage(null);
			complete = true;
		}

		setPageComplete(complete);
	}

	@Override
	public void handleEvent(Event event) {

		if (event.widget == instanceBrowseButton) {
			FileDialog fileDialog = new FileDialog(getShell());
			// Only "*.instance" files are offered, starting in the directory given to the
			// constructor.
			fileDialog.setFilterExtensions(new String[] { "*.instance" });
			fileDialog.setFilterPath(duPath);

			String path = fileDialog.open();
			// The dialog returns null on cancel, so the field and the page state stay unchanged.
			if (path != null) {

				// Goes through the Modify listener, which validates the chosen path.
				customTemplatePath.setText(path);
			}

		} else if (event.widget == customTemplatePath) {
			checkInstanceValidity(customTemplatePath.getText());

		} 
		else if(event.widget == cloneInstanceButton || event.widget== newInstanceButton) {
			// Both radio buttons land here, and toggling one also raises a selection event on the
			// other; reading the clone button's state makes both calls agree.
			cloneInstanceSelected = cloneInstanceButton.getSelection();
			customTemplatePath.setEnabled(cloneInstanceSelected);
			instanceBrowseButton.setEnabled(cloneInstanceSelected);
			if(cloneInstanceSelected) {
				// When switching to clone, the current text is checked right away, so an empty or
				// unknown path makes the page incomplete at once with an invalid-path error.
				checkInstanceValidity(customTemplatePath.getText());
			}
			else {
				// Returning to "new instance" drops any path error and completes the page whatever
				// the field contains.
				setPageComplete(true);
				setErrorMessage(null);
			}
		}
	}
}
