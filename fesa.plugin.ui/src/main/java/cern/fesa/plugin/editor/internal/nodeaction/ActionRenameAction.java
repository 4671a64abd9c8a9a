/*
 * Renames an action element in the design document and carries the new name into the design's
 * references and the C++ sources on disk. run checks that the model may be edited, then opens
 * ActionRenameWizard between beginNodeAction and endNodeAction, handing it this action with the
 * design and the element. renameAction does the work: it sets the element's name attribute,
 * updates references through DesignClass, then rewrites and renames the matching .cpp and .h
 * files. The design is built once in the constructor from the element's document and is shared by
 * both paths.
 */
package cern.fesa.plugin.editor.internal.nodeaction;

import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntityFactory;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.wizard.ActionRenameWizard;
import cern.fesa.utils.file.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.wst.xml.ui.internal.actions.AbstractNodeActionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Changes the name of actions.
 * 
 */
public class ActionRenameAction extends BaseAction {

    private static final Logger LOGGER = LoggerFactory.getLogger(ActionRenameAction.class);

    /**
     * Source extensions handled by refactor, one file per extension for each action, e.g. Acq.cpp
     * and Acq.h.
     */
    private static final String[] CPP_EXTENSION = { ".cpp", ".h" };
    private static final String RENAME_ACTION = "Rename Action";
    private final Element actionElem;
    /**
     * Stays null when the constructor cannot build a DesignClass, and run then opens no wizard.
     */
    private DesignClass design;

    public ActionRenameAction(final AbstractNodeActionManager manager, final Element elem) {
        super(manager, "Rename Action...");
        actionElem = elem;
        try {
            design = (DesignClass) FesaEntityFactory.newFesaEntity(elem.getOwnerDocument());
        } catch (final FesaException e) {
            // The failure is only logged, so the action still gets created with a null design.
            LOGGER.error(e.getMessage());
        }
    }

    @Override
    public String getUndoDescription() {
        return RENAME_ACTION;
    }

    // ==================================================================================
    // Public methods
    // ==================================================================================

    public void renameAction(final String newName) {
        final String previousName = actionElem.getAttribute("name");

        try {
            // The attribute is set before references and files are touched, and an exception
            // further down does not restore previousName.
            actionElem.setAttribute("name", newName);

            final String className = design.getName();
            final IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
            // The workspace project is looked up by the design's class name, and sources are
            // expected under src/<className>.
            final IProject project = workspaceRoot.getProject(className);
            IFolder codeFolder = project.getFolder("src").getFolder(className);

            final String tag = actionElem.getTagName();
            // Real-time actions live in the RealTime subfolder and server actions in Server; any
            // other tag keeps src/<className> and updates no references in the design.
            if (tag.equals("rt-action") || tag.equals("abstract-rt-action")) {
                design.renameRtActionRefs(previousName, newName);
                codeFolder = codeFolder.getFolder("RealTime");
            } else if (tag.equals("get-server-action") || tag.equals("set-server-action")) {
                design.renameServerActionRefs(previousName, newName);
                codeFolder = codeFolder.getFolder("Server");
            }

            refactor(codeFolder, previousName, newName);
        } catch (final Exception e) {
            // Every failure here, including I/O and workspace errors thrown by refactor, is logged
            // and swallowed, so the caller gets no signal.
            LOGGER.error("Could not rename action: {}", e.getMessage());
        }
    }

    // ==================================================================================
    // Action methods
    // ==================================================================================

    @Override
    public void run() {
        // Nothing opens when the model cannot be edited; beginNodeAction and endNodeAction bracket
        // the wizard so its changes form one node action.
        if (validateEdit(manager.getModel(), manager.getWorkbenchWindowShell())) {
            manager.beginNodeAction(this);

            if (design != null) {
                final ActionRenameWizard actionRenameWizard = new ActionRenameWizard(this, design, actionElem);
                final Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
                final WizardDialog wizard = new WizardDialog(shell, actionRenameWizard);
                // open blocks until the dialog closes, so endNodeAction runs only after the user
                // has finished with the wizard.
                wizard.open();
            }

            manager.endNodeAction(this);
        }
    }

    // ==================================================================================
    // Private methods
    // ==================================================================================

    private void refactor(final IFolder codeFolder, final String previousName, final String newName) throws IOException, CoreException {
        // Example renaming Acq to Acquire: src/<className>/RealTime/Acq.cpp is rewritten with Acq
        // replaced by Acquire and then moved to Acquire.cpp, and the same happens for Acq.h; an
        // extension with no file is skipped.
        for (final String extension : CPP_EXTENSION) {
            final IFile oldFile = codeFolder.getFile(previousName + extension);
            final IFile newFile = codeFolder.getFile(newName + extension);

            if (oldFile.exists()) {
                final File file = oldFile.getLocation().toFile();
                String content = FileUtils.readFile(file);
                // Every occurrence of previousName as a whole word is replaced; longer names that
                // contain it stay as they are.
                content = content.replaceAll("\\b" + Pattern.quote(previousName) + "\\b", Matcher.quoteReplacement(newName));

                FileUtils.writeFile(file, content);

                // The content was written through java.io, so the resource is refreshed to match
                // the disk before the workspace moves it.
                oldFile.refreshLocal(IResource.DEPTH_ZERO, null);
                // The move is forced and keeps local history; a workspace error throws
                // CoreException, which renameAction logs.
                oldFile.move(newFile.getFullPath(), true, true, null);
            }
        }
    }
}
