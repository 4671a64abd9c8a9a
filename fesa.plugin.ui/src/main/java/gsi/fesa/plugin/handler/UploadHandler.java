package gsi.fesa.plugin.handler;

import cern.fesa.control.release.LabReleaseManager;
import cern.fesa.control.release.ReleaseManager;
import cern.fesa.plugin.handler.BaseHandler;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Iterator;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.internal.browser.WebBrowserEditorInput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The implementation of an {@code IHandler} for uploading the list of condition instances to the HTTP server.
 * 
 */
public class UploadHandler extends BaseHandler {
	private static final Logger LOGGER = LoggerFactory.getLogger(UploadHandler.class);

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		File htmlFile = retrieveHTMLFile(event);
		if (htmlFile == null) {
			LOGGER.error("No HTML file to upload.");
			return null;
		}
		String path = "";
		try {
			// If the canonical path cannot be resolved, the error is logged and the upload below
			// still runs with path left as the empty string.
			path = htmlFile.getCanonicalPath();
		} catch (IOException e) {
			LOGGER.error(e.getMessage());
		}
		LOGGER.trace("HTML file: " + path);

		ReleaseManager releaseManager = ServiceLocator.getService(ReleaseManager.class);
		// The cast requires the registered ReleaseManager to be a LabReleaseManager. The upload
		// result is only logged; a failed upload does not raise an exception.
		if (((LabReleaseManager)releaseManager).upload2Server(path, true)) {
			LOGGER.info("Upload of {} to {} successful.", path, "https://dav.lab.example/dav/fesa/classes/");
		} else {
			LOGGER.info("Upload of {} to {} NOT successful.", path, "https://dav.lab.example/dav/fesa/classes/");
		}
		return null;
	}

	/** Gets the file out of the project tree or out of the html view.
	 *
	 * @param event an event containing all the information about the current state of the application.
	 * @return the selected file.
	 */
	private File retrieveHTMLFile(ExecutionEvent event) {
		// The kind of trigger decides where the file comes from. A context-menu item uses the menu
		// selection, and any other SWT widget uses the active editor. A trigger that is not an SWT
		// Event yields no file.
		Object trigger = event.getTrigger();
		if (trigger instanceof Event) {
			// the command has been executed from a context menu,
			// thus ensure that the menu item is contributed from this plug-in
			Event swtEvent = (Event) trigger;
			if (swtEvent.widget instanceof MenuItem) {
				// retrieve the FESA file from the menu item where the command was executed
				IStructuredSelection selection = (IStructuredSelection) HandlerUtil.getActiveMenuSelection(event);
				@SuppressWarnings("rawtypes")
				Iterator iterator = selection.toList().iterator();
				while (iterator.hasNext()) {
					Object element = iterator.next();
					if (element instanceof IFile) {
						// The raw location is used because java.io.File needs a file-system path,
						// not a workspace-relative one.
						return ((IFile)element).getRawLocation().makeAbsolute().toFile();
					}
				}
			} else {
				// the command has been executed from a menu bar command, i.e. activeMenuSelection is NULL; 
				// thus to work on the active editor in the active window
				IEditorPart editor = HandlerUtil.getActiveEditor(event);
				// Only file editors and the internal web browser editor are recognised. Any other
				// editor input yields null.
				if (editor.getEditorInput() instanceof IFileEditorInput) {
					IFileEditorInput input = (IFileEditorInput)editor.getEditorInput();
					return input.getFile().getRawLocation().makeAbsolute().toFile();
				} else if (editor.getEditorInput() instanceof WebBrowserEditorInput) {
					 WebBrowserEditorInput input = (WebBrowserEditorInput)editor.getEditorInput();
					// The path of the file URL, decoded and without its "#" fragment, is the OS path.
					IPath location = Path.fromOSString(URI.create(input.getURL().getPath()).getPath());
					return new File(location.toOSString());
				}
			}
		}
		return null;
	}

}
