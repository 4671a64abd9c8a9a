package cern.fesa.plugin.handler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Base of the FESA command handlers.
 */
public abstract class BaseHandler extends AbstractHandler {

  private static final List<String> FESA_EXTENSIONS =
      Arrays.asList("design", "deploy", "instance", "subset", "deploysubset", "instancesubset");

  /**
   * @param event the command's event
   * @return the FESA files the command works on: the selected ones when it comes from a context menu (or there is
   *         a selection), else the file of the active editor; empty when there is none
   */
  protected List<IFile> retrieveFesaFiles(ExecutionEvent event) {
    List<IFile> files = new ArrayList<IFile>();
    ISelection selection = HandlerUtil.getActiveMenuSelection(event);
    boolean fromMenu = event.getTrigger() instanceof Event && ((Event) event.getTrigger()).widget instanceof MenuItem;
    if (selection == null && !fromMenu) {
      IEditorPart editor = HandlerUtil.getActiveEditor(event);
      if (editor != null && editor.getEditorInput() instanceof IFileEditorInput) {
        addFesaFile(files, ((IFileEditorInput) editor.getEditorInput()).getFile());
        return files;
      }
    }
    if (selection == null) {
      selection = HandlerUtil.getCurrentSelection(event);
    }
    if (selection instanceof IStructuredSelection) {
      for (Object element : ((IStructuredSelection) selection).toList()) {
        addFesaFile(files, Adapters.adapt(element, IFile.class));
      }
    }
    return files;
  }

  private static void addFesaFile(List<IFile> files, IFile file) {
    if (file != null && FESA_EXTENSIONS.contains(file.getFileExtension())) {
      files.add(file);
    }
  }
}
