package gsi.fesa.plugin.job;

import cern.fesa.control.release.ReleaseManager;
import cern.fesa.control.synchronization.Synchronizer;
import cern.fesa.control.synchronization.SynchronizerFactory;
import cern.fesa.control.utils.LabUtils;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.version.Version;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.editor.internal.DeviceInstanceUtil;
import cern.fesa.plugin.job.BaseJob;
import cern.fesa.utils.service.ServiceLocator;

import gsi.fesa.plugin.message.MessageGSI;
import gsi.fesa.plugin.message.MessagesGSI;

import java.io.File;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The job to copy the FESA Instance file to FEC/init folder and the startup
 * file.
 *
 */
public class UpdateFECConfigurationJob extends BaseJob {

	private static final Logger LOGGER = LoggerFactory.getLogger(UpdateFECConfigurationJob.class);
	/**
	 * Looked up once when the class is loaded; used only for the FEX zip copy.
	 */
	private static final ReleaseManager RELEASE_MANAGER = ServiceLocator.getService(ReleaseManager.class);
	private static final String JOB_NAME = "FESA Update FEC Configuration Job";

	/**
	 * Target path of the deploy unit instance file.
	 */
	private String to;

	/**
	 * True when start script should be updated.
	 */
	private boolean updateStartfile = false;

	/**
	 * True when the FEX zip file should be copied.
	 */
	private boolean updateFEXzipfile = false;

	/**
	 * Constructor.<br>
	 * <br>
	 * Creates a new {@link UpdateFECConfigurationJob} object.
	 *
	 * @param fesaFiles        All FESA files that shall be validated.
	 * @param updateStartfile  True when start script should be updated.
	 * @param updateFEXzipfile True when the FEX zip file should be copied.
	 */
	public UpdateFECConfigurationJob(final List<IFile> fesaFiles, boolean updateStartfile, boolean updateFEXzipfile) {
		// Both flags belong to this job only.
		this(JOB_NAME, fesaFiles);
		this.updateStartfile = updateStartfile;

		this.updateFEXzipfile = updateFEXzipfile;
	}

	/**
	 * Constructor.<br>
	 * <br>
	 * Creates a new {@link UpdateFECConfigurationJob} object.
	 *
	 * @param name      The name of the job.
	 * @param fesaFiles All FESA files that shall be processed.
	 */
	public UpdateFECConfigurationJob(String name, final List<IFile> fesaFiles) {
		super(name, fesaFiles);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IStatus runInWorkspace(IProgressMonitor pMonitor) throws CoreException {

		// Set only for invalid documents, and opens the Problems view when the job ends.
		// Exceptions go to failures instead.
		boolean hasErros = false;
		try {
			pMonitor.beginTask(
					MessagesGSI.get(MessageGSI.UPDATE_FEC_CONFIGURATION) + " ...",
					fesaFiles.size());
			for (final IFile f : fesaFiles) {
				try {
					final FesaDocument d = new FesaDocument(f.getLocationURI());
					// 1) Check whether the file is a valid FESA instance.
					boolean isValid = DeviceInstanceUtil.checkDocumentValidity(d);

					if (isValid) {
						LOGGER.info("{} is valid.", f.getName());
						final FesaEntity entity = d.read();
						if (entity instanceof InstantiationClass) {
							final InstantiationClass instance = (InstantiationClass) entity;

							final String deployUnitName = instance.getDeployUnitName();
							final String fecName = instance.getFecName();
							final FesaDocument deployUnit = PluginUtils.getDeployUnitForInstance(d);
							final DeployUnit du = (DeployUnit) deployUnit.read();
							final List<String> executables = du.getExecutables();
							// The first executable decides the start script suffix. An empty list
							// throws and marks the file as failed.
							final String type = executables.get(0);

							// E.g. unit "Du" with type "server" gives "startManually_Du_S.sh". Any
							// other type gets no suffix, giving "startManually_Du.sh".
							String startFileName = "startManually_" + deployUnitName;
							if (type.equals("rt")) {
								startFileName = startFileName + "_R";
							} else if (type.equals("server")) {
								startFileName = startFileName + "_S";
							} else if (type.equals("mixed")) {
								startFileName = startFileName + "_M";
							}
							startFileName = startFileName + ".sh";
							LOGGER.info("Release {} of {} to FEC {}.", f.getName(), deployUnitName, fecName);
							// 2) Then lookup the folder of the to be released FEC.
							final File fecFolder = new File(
									d.getProjectPath() + File.separator + "src" + File.separator +
											"test" + File.separator + fecName);
							// Without a project folder for the FEC, the file is skipped with no
							// log entry.
							if (fecFolder.exists()) {
								String state = ServiceLocator.getService(ReleaseManager.class)
										.getCurrentReleaseEnvironment().getName();

								// 3) If found, then copy the instance XML file.
								final String from = fecFolder.getAbsolutePath() + File.separator + "DeviceData_"
										+ deployUnitName + ".instance";

								final String startFile_from = fecFolder.getAbsolutePath() +
										File.separator + startFileName;


								/**
								 * Path on NFS directory for the FESA initialization directories of all FECs
								 */
								final String installationFolderOnNFS = "/common/export/fesa/local";

								// E.g. FEC folder "fec1" and unit "Du" give
								// /common/export/fesa/local/fec1/Du.
								to = installationFolderOnNFS;
								to += File.separator + fecFolder.getName();
								to += File.separator + deployUnitName;

								final String startFile_to = installationFolderOnNFS +
										File.separator + fecFolder.getName() + File.separator + deployUnitName + File.separator
										+ startFileName;



								if ("Development".equals(state)) {
									// syncExec blocks this job thread until the user answers, so
									// the directory in to is final before the file name is
									// appended below.
									Display.getDefault().syncExec(new Runnable() {
										public void run() {
											try {

												MessageBox messageDialog = new MessageBox(
														Display.getCurrent().getActiveShell(),
														SWT.ICON_QUESTION | SWT.YES | SWT.NO);

												messageDialog.setText("?");
												messageDialog.setMessage(
														"Create a softlink for development purposes to " + deployUnitName
																+ " in " + to);
												int rc = messageDialog.open();

												// The "-d" suffix is appended only when the link was
												// created without an exception.
												if (rc == SWT.YES) {
													LabUtils.createSymbolicLink(
															installationFolderOnNFS + File.separator + fecFolder.getName(),
															deployUnitName, deployUnitName + "-d");
													to += "-d";
												}

											} catch (Exception e) {
												LOGGER.error(e.getMessage());
											}
										}
									});
								}

								// E.g. with Yes answered:
								// /common/export/fesa/local/fec1/Du-d/Du.instance.
								to += File.separator + deployUnitName + ".instance";
								final File toFile = new File(to);
								// The target file must already exist from an earlier release;
								// nothing is created here.
								if (toFile.exists()) {
									LOGGER.trace("Copy {} to {}.", from, to);
									if (updateStartfile) {
										/** Have to ensure that everything is correct. */
										Synchronizer synchronizer = SynchronizerFactory.getInstance()
												.getDefaultSynchronizer();
										// identify target environment
										// open, parse startscript for environment, re-generate if needed
										String currentEnvInStartScript = "";
										File startScriptFile = new File(startFile_from);
										String lineFound = LabUtils.parseFileFor(startScriptFile, "CMW_DIRECTORY_CLIENT_SERVERLIST");
										if(!lineFound.isEmpty()) {
											// Takes the three characters before "00a", e.g.
											// "...abc00a..." yields "abc". If "00a" is absent,
											// indexOf returns -1 and substring throws, which fails
											// this file.
											int index00a = lineFound.indexOf("00a");
											currentEnvInStartScript = lineFound.substring(index00a - 3, index00a);
											LOGGER.trace("Found environment configuration in start script: " + currentEnvInStartScript);
										}

										// With no serverlist line the string stays empty, and
										// every state contains the empty string, so the script is
										// not regenerated.
										if(!state.toLowerCase().contains(currentEnvInStartScript)) {
											synchronizer.synchronizeRunScript(deployUnit);
											LOGGER.info("Deploy-unit run script has been re-generated to match the current environment: {}", state);
										}
									}

									// Instances below FESA 4.2.0 get nothing copied and nothing
									// logged.
									if (entity.getFesaVersion().greaterOrEqual(new Version("4.2.0"))) {
										// Copy errors in these branches are logged and added to
										// failures.
										if ("Production".equals(state) || "inUse".equals(state)) {

											try {
												LOGGER.info("Updating operational FESA software on FEC {}.", fecName);
												// 4) FESA instance file
												LabUtils.copyFile(from, to);
												// 5) And the start file
												if (updateStartfile) {
													LabUtils.copyFile(startFile_from, startFile_to);
												}
												LOGGER.info(
														"Please restart FEC {} or deploy-unit {} to benefit from the configuration changes.",
														fecName, deployUnitName);

											} catch (Exception e) {
												LOGGER.error(
														"Copying the instance {} / start file {} to the initialization directory of FEC {} not possible.\nPlease make sure the file/directory exists and is writeable.",
														("DeviceData_" + deployUnitName + ".instance"),
														startFileName, fecName);
												failures.put(f, e);
											}
										} else if ("Integration".equals(state)) {
											LOGGER.info("Updating FESA software for integration environment on FEC {}.",
													fecName);

											try {
												// 4) FESA instance file
												LabUtils.copyFile(from, to);
												// 5) And the start file
												if (updateStartfile) {
													LabUtils.copyFile(startFile_from, startFile_to);
												}
												LOGGER.info(
														"Please restart FEC {} or deploy-unit {} to benefit from the configuration changes.",
														fecName, deployUnitName);

											} catch (Exception e) {
												LOGGER.error(
														"Copying the instance {} / start file {} to the initialization directory of FEC {} not possible.\nPlease make sure the file/directory exists and is writeable.",
														("DeviceData_" + deployUnitName + ".instance"),
														startFileName, fecName);
												failures.put(f, e);
											}

										} else if ("Development".equals(state)) {
											LOGGER.info("Updating development FESA software on FEC {}.", fecName);

											try {
												// 4) FESA instance file
												LabUtils.copyFile(from, to);
												// 5) And the start file
												if (updateStartfile) {
													LabUtils.copyFile(startFile_from, startFile_to);
												}
												LOGGER.info(
														"Please restart FEC {} or deploy-unit {} to benefit from the configuration changes.",
														fecName, deployUnitName);

											} catch (Exception e) {
												LOGGER.error(
														"Copying the instance {} / start file {} to the initialization directory of FEC {} not possible.\nPlease make sure the file/directory exists and is writeable.",
														("DeviceData_" + deployUnitName + ".instance"),
														startFileName, fecName);
												failures.put(f, e);
											}
										}

										// The FEX zip is copied for any state, as long as the
										// version check passed.
										if (updateFEXzipfile) {

											try {
												FesaDocument fesaDocument = PluginUtils.getDeployUnitForInstance(d);

												RELEASE_MANAGER.copyDeployUnitFEXzipFile(fesaDocument, fecFolder, "/common/usr/fesa/htdocs/fex");

											} catch (Exception e) {
												LOGGER.error(e.getMessage());
											}
										}
									} // End: if fesa version is at least version 4.2.
								} else {
									LOGGER.error(
											"{} does not exist yet. Please perform a release of the deploy-unit to the FEC {}.",
											installationFolderOnNFS + File.separator + fecFolder.getName(),
											fecName);
								}
							} // End: lookup the FEC folder.
						} // End: if entity is an instance.
					} // End: if is is valid.
					else {
						LOGGER.error("{} is not valid", f.getName());
						hasErros = true;
					}

					// Only the instance file itself is refreshed; the copies go to folders outside
					// the workspace.
					f.refreshLocal(IResource.DEPTH_ZERO, null);
				} catch (Exception e) {
					failures.put(f, e);
				}
			}
			return computeReturnStatus();
		} finally {
			if (hasErros) {
				// asyncExec hands the UI work to the display thread. The Problems view is brought
				// forward, then the active editor is activated again.
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						IWorkbenchPage activepage = PlatformUI.getWorkbench()
								.getActiveWorkbenchWindow().getActivePage();
						IViewPart pbv = activepage
								.findView("org.eclipse.ui.views.ProblemView");
						if (pbv != null) {
							activepage.activate(pbv);
							activepage.activate(activepage.getActiveEditor());
						}
					}
				});
			}
			pMonitor.done();
		}
	}
}
