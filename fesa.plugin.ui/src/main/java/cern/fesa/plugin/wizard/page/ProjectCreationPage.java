/*
 * Asks for the name of a new FESA project and whether to share it in the repository, checking the
 * name on every edit. Each check first resets messages and completeness, then applies the first
 * matching rule: name syntax from FesaProjectCreator, then a clash with a workspace project, then
 * a clash in the repository. The repository lookup runs only while skipRepositoryCheck is false.
 * That flag is set when connecting in the constructor fails or when a lookup throws. Toggling the
 * share checkbox revalidates the name, because a repository clash is an error only when sharing.
 */
package cern.fesa.plugin.wizard.page;

import cern.fesa.control.configuration.LabParameters;
import cern.fesa.control.creation.FesaProjectCreator;
import cern.fesa.control.repository.RepositoryManager;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.message.ErrorMessage;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Allows specifying the name of a new FESA project.
 */
public class ProjectCreationPage extends WizardPage implements Listener {
	private static final Logger LOGGER = LoggerFactory.getLogger(ProjectCreationPage.class);
	/**
	 * Obtained once, when the class loads, and shared by every page of this class.
	 */
	private static final RepositoryManager REPOSITORY_MANAGER = ServiceLocator.getService(RepositoryManager.class);

	private Text textBox;
	private Button shareInRepository;

	/**
	 * Once set, nothing here clears it, so after one repository failure later edits no longer
	 * query the repository.
	 */
	private boolean skipRepositoryCheck;
	private final ProjectType type;
	private final File projectRoot;

	public ProjectCreationPage(File projectRoot, ProjectType type) {
		super(Messages.get(Message.NEW_PROJECT_TITLE));
		setTitle(Messages.get(Message.NEW_PROJECT_TITLE));
		skipRepositoryCheck = false;

		try {
			// The connection is tried before any UI is built; failure only changes the flag and
			// does not stop the page.
			REPOSITORY_MANAGER.connect();
		} catch (FesaException e) {
			skipRepositoryCheck = true;
		}

		this.type = type;
		this.projectRoot = projectRoot;
	}

	@Override
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		setControl(container);

		GridLayout layout = new GridLayout(2, false);
		container.setLayout(layout);

		Label label = new Label(container, SWT.NULL);
		label.setText(Messages.get(Message.PROJECT_NAME));

		textBox = new Text(container, SWT.BORDER);
		// The label text is kept on the field so handleEvent can put it into the name error
		// messages.
		textBox.setData(label.getText());
		textBox.setFocus();

		GridData dataLayout = new GridData(SWT.FILL, SWT.CENTER, true, false);
		textBox.setLayoutData(dataLayout);
		textBox.addListener(SWT.Modify, this);

		shareInRepository = new Button(container, SWT.CHECK);
		shareInRepository.setText(Messages.get(Message.SHARE_IN_REPOSITORY));
		shareInRepository.setSelection(false);
		dataLayout = new GridData(SWT.FILL, SWT.CENTER, true, false);
		dataLayout.horizontalSpan = 2;
		shareInRepository.setLayoutData(dataLayout);
		shareInRepository.addListener(SWT.Selection, this);

		// The field starts empty, so the page opens with the empty-name error and cannot be
		// completed.
		setErrorMessage(Messages.getError(ErrorMessage.NAME_EMPTY, label.getText()));
		setPageComplete(false);
	}

	/**
	 * Returns the name of the project specified by the user.
	 * 
	 * @return the name of the project specified by the user.
	 */
	public String getProjectName() {
		return textBox.getText();
	}

	/**
	 * Returns true if the project is to be created in the repository, false if only locally.
	 * 
	 * @return true if the project is to be created in the repository, false if only locally.
	 */
	public boolean isProjectShared() {
		return shareInRepository.getSelection();
	}

	/**
	 * Returns false without a lookup when the preference turns the check off. A FesaException also
	 * returns false and sets the skip flag, so the repository is not asked again.
	 */
	private boolean repositoryContainsProject(String name) {
		try {
			if (LabParameters.DONT_CHECK_REPOSITORY_NEW_PROJECT) {
				LOGGER.info("Repository not checked for existence of project {}. (FESA Expert preference)", name);
				return false;
			}
			return REPOSITORY_MANAGER.doesProjectExist(projectRoot, name, type);
		} catch (FesaException e) {
			skipRepositoryCheck = true;
			return false;
		}
	}

	@Override
	public void handleEvent(Event event) {
		if (event.widget == textBox) {
			String label = (String) textBox.getData();
			String name = textBox.getText();
			FesaProjectCreator.ProjectNameError error;

			// Starts from a clean, complete state; the first failing rule below then sets its
			// message and, for errors, marks the page incomplete.
			setErrorMessage(null);
			setMessage(null, IMessageProvider.WARNING);
			setPageComplete(true);
			error = FesaProjectCreator.validateProjectName(name, type);

			if (error == FesaProjectCreator.ProjectNameError.NAME_EMPTY) {
				setErrorMessage(Messages.getError(ErrorMessage.NAME_EMPTY, label));
				setPageComplete(false);
			} else if (error == FesaProjectCreator.ProjectNameError.NAME_TOO_LONG) {
				setErrorMessage(Messages.getError(ErrorMessage.NAME_TOO_LONG, label));
				setPageComplete(false);
			} else if (error == FesaProjectCreator.ProjectNameError.NAME_FORMAT_ERROR) {
				// The pattern only appears in the message; validateProjectName makes the actual
				// check.
				setErrorMessage(Messages.getError(ErrorMessage.NAME_INCORRECT, label, "[A-Z][A-Za-z0-9_]*"));
				setPageComplete(false);
			} else if (PluginUtils.workspaceContainsProject(name)) {
				setErrorMessage(Messages.getError(ErrorMessage.PROJECT_NAME_EXISTS_WORKSPACE, name));
				setPageComplete(false);
			} else if (!skipRepositoryCheck && repositoryContainsProject(name)) {
				if (shareInRepository.getSelection()) {
					setErrorMessage(Messages.getError(ErrorMessage.PROJECT_NAME_EXISTS_REPO, name));
					setPageComplete(false);
				} else {
					setMessage(Messages.getError(ErrorMessage.PROJECT_NAME_EXISTS_REPO, name), IMessageProvider.WARNING);
				}
			} else if (skipRepositoryCheck && shareInRepository.getSelection()) {
				setMessage(Messages.getError(ErrorMessage.PROJECT_NAME_UNCHECKED_REPO), IMessageProvider.WARNING);
			}
		}

		if (event.widget == shareInRepository) {
			// This is a hack for the name field to be revalidated
			textBox.setText(textBox.getText());
			// This runs after the revalidation, so the message set here replaces any warning the
			// name check just set; the error message is separate and kept.
			if (LabParameters.DONT_CHECK_REPOSITORY_NEW_PROJECT) {
				setMessage(Messages.getError(ErrorMessage.REPOSITORY_CHECK_TURNED_OFF), IMessageProvider.WARNING);
			} else {
				setMessage("", IMessageProvider.NONE);
			}
		}
	}
}
