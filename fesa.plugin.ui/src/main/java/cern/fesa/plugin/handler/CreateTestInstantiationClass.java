package cern.fesa.plugin.handler;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.utils.process.ProcessUtils;

import java.io.File;
import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler for the Generate Test Class command.
 * 
 *
 */
public class CreateTestInstantiationClass extends BaseHandler {
   /**
    * Logger for this class.
    */
   private static final Logger LOGGER = LoggerFactory.getLogger(CreateTestInstantiationClass.class);

   /**
    * {@inheritDoc}
    */
   public Object execute(ExecutionEvent event) throws ExecutionException {
      // Only files returned by retrieveFesaFiles are handled; an empty selection does nothing and
      // the method returns null.
      List<IFile> fesaFiles = retrieveFesaFiles(event);
      if (!fesaFiles.isEmpty()) {
         for (IFile f : fesaFiles) {
            try {
               if (f.exists()) {
                  FesaDocument d = PluginUtils.toFesaDocument(f);
                  FesaEntity entity = d.read();
                  // The cast assumes the selected document reads as an InstantiationClass; any
                  // other entity throws, the catch below logs it, and the next file is processed.
                  InstantiationClass instance = (InstantiationClass) entity;

                  final String duName = instance.getDeployUnitName();
                  FesaDocument du = PluginUtils.getDeployUnitForInstance(d); // get deployment unit
                  DeployUnit deployUnit = du.read();
                  if (deployUnit != null) {
                     String deployUnitPath = du.getAbsolutePath();
                     final String[] cmd = {"fesa-test-generator", deployUnitPath};
                     // The test directory sits next to the deploy-unit file and is named "Test"
                     // plus the deploy-unit name, e.g. duName "MyDU" gives "<deploy-unit
                     // folder>/TestMyDU".
                     File duTestDirectory =
                           new File(new File(du.getAbsolutePath()).getParentFile().toString() + File.separator + "Test" + duName);
                     if (duTestDirectory.exists()) {
                        Shell shellp = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
                        // The dialog runs later on the display thread, so in this branch the
                        // generator starts after execute has returned, and the project is refreshed
                        // again once it has run.
                        Display.getDefault().asyncExec(new Runnable() {
                           @Override
                           public void run() {
                              MessageBox confirmationDialog = new MessageBox(shellp, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
                              confirmationDialog.setText("?");
                              confirmationDialog.setMessage("Override existing tests for " + duName + "?");

                              int result = confirmationDialog.open();
                              String[] command = cmd;

                              // Yes appends "-f" to the command; No runs the same command without
                              // it.
                              if (result == SWT.YES) {
                                 command = new String[] {cmd[0], cmd[1], "-f"};
                              }

                              try {
                                 // Waits for the generator; a failure (its output in the message) is
                                 // logged by the catch below.
                                 ProcessUtils.run(null, command);
                                 f.getProject().refreshLocal(IResource.DEPTH_INFINITE, null);
                                 LOGGER.info("Tests for " + duName + " overridden " + duTestDirectory + ".");
                              } catch (Exception e) {
                                 LOGGER.error("Test update: " + e.getMessage());
                              }
                           }
                        });
                     } else {

                        try {
                           ProcessUtils.run(null, cmd);
                           LOGGER.info("Tests for " + duName + " created in " + duTestDirectory + ".");
                        } catch (Exception e) {
                           LOGGER.error("Test creation: " + e.getMessage());
                        }
                     }

                     // Refreshes the whole project so that files written by the generator show up
                     // in the workspace.
                     f.getProject().refreshLocal(IResource.DEPTH_INFINITE, null);
                  }
               } else {
                  // Reached for a selected file that no longer exists.
                  LOGGER.info("NO tests were created.");
               }
            } catch (Exception e) {
               LOGGER.error(e.getMessage());
            }
         }
      }
      return null;
   }
}
