package cern.fesa.plugin.job;

import cern.fesa.control.navigator.NavigatorManager;
import cern.fesa.control.release.ReleaseManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Job performing the various FESA explorer actions.
 */
public class NavigatorJob extends ValidationJob {

    /**
     * Class logger
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(NavigatorJob.class);

    /**
     * Job name
     */
    private static final String JOB_NAME = "FESA Explorer job";

    /**
     * Navigator manager
     */
    private static final NavigatorManager NAVIGATOR_MANAGER = ServiceLocator.getService(NavigatorManager.class);

    /**
     * Release manager needed to update Explorer on FESA web hosts
     */
    private static final ReleaseManager RELEASE_MANAGER = ServiceLocator.getService(ReleaseManager.class);

    /**
     * Flag set to true to launch FESA explorer in browser
     */
    private final boolean launch;

    /**
     * Flag set to true to update FESA explorer version on web hosts
     */
    private final boolean release;

    /**
     * Constructor.
     * 
     * @param instances selection of fesa instances to navigate
     */
    public NavigatorJob(List<IFile> instances) {
        // Defaults to launching the explorer without releasing it to the web hosts.
        this(instances, true, false);
    }

    /**
     * Constructor.
     * 
     * @param instances selection of fesa instances to navigate
     * @param launch set to <code>true</code> to launch FESA explorer in browser
     * @param release set to <code>true</code> to update FESA explorer on web hosts
     */
    public NavigatorJob(List<IFile> instances, boolean launch, boolean release) {
        super(JOB_NAME, instances);
        this.launch = launch;
        this.release = release;
    }

    @Override
    public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {

        try {
            String message = Messages.get(Message.LAUNCH_NAVIGATOR_PROCESS);

            // Two units are planned per file. The loop reports one per file after each attempt.
            monitor.beginTask(message, fesaFiles.size() * 2);
            SubMonitor subMonitor = SubMonitor.convert(monitor, 100);

            for (IFile f : fesaFiles) {
                try {
                    // getLocation returns null for a file not on the local file system. The
                    // resulting exception is recorded as this file's failure.
                    FesaDocument d = new FesaDocument(f.getLocation().toFile());
                    if (isValid(f, d, subMonitor)) {
                        monitor.subTask(message + " " + f.getName());
                        NAVIGATOR_MANAGER.prepare(d);
                        LOGGER.info("FESA Explorer updated for {}", f.getName());

                        /* ask whether the web server should be updated */
                        Display.getDefault().asyncExec(new Runnable() {
                            
                            // Runs later on the UI thread. The job does not wait for the answer,
                            // so release and launch below go ahead regardless, and one dialog is
                            // queued per valid file.
                            public void run() {
                                Shell shell = PlatformUI.getWorkbench().getModalDialogShellProvider().getShell();
                                MessageBox confirmationDialog = new MessageBox(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
                                confirmationDialog.setText("?");
                                confirmationDialog.setMessage("Do you want to update the web server for " + d.getName() + "?");

                                int result = confirmationDialog.open();
                                if (result == SWT.YES) {
                                    // The user's answer, not the release flag, decides this copy.
                                    // It can happen even when release is false.
                                    ReleaseManager releaseManager = ServiceLocator.getService(ReleaseManager.class);
                                    FesaDocument deployUnit = PluginUtils.getDeployUnitForInstance(d);
                                    File fecDir = PluginUtils.getFECDirectoryForInstance(d);
                                    									
									// A copy failure is logged and shown to the user. The job may
									// have ended already, so it does not change the job status.
									try {
										String fecFEXZipTarget = "/common/usr/fesa/htdocs/fex";
										releaseManager.copyDeployUnitFEXzipFile(deployUnit, fecDir, fecFEXZipTarget);
									} catch (Exception e) {										
										LOGGER.error(e.getMessage(), e);
										MessageBox errorDialog = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
										errorDialog.setMessage(e.getMessage());
										errorDialog.open();
									}                                  
                                }
                            }

                        });
                        // When both flags are set, release runs before launch.
                        if (release) {
                            RELEASE_MANAGER.releaseNavigator(d);
                            LOGGER.info("FESA Explorer released for {}", f.getName());
                        }
                        if (launch) {
                            NAVIGATOR_MANAGER.launch(d);
                            LOGGER.info("FESA Explorer launched for {}", f.getName());
                        }
                    } else {
                        failures.put(f, invalidDocumentException(f));
                    }
                } catch (Exception e) {
                    // Failures are collected per file, and the remaining files are still
                    // processed.
                    failures.put(f, e);
                }

                monitor.worked(1);
            }

            return computeReturnStatus();
        } finally {
            monitor.done();
        }
    }

    @Override
    protected ISchedulingRule createJobRule() {
        return fesaProjectRule();
    }

}
