package cern.fesa.plugin.job;

import cern.fesa.control.release.ReleaseManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.core.CDTProjectManager;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.utils.service.ServiceLocator;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Job in charge of releasing FESA projects for various cpus.
 */
public class ReleaseJob extends ValidationJob {

	/**
	 * Class logger.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(ReleaseJob.class);

	/**
	 * Job name.
	 */
	private static final String JOB_NAME = "FESA release job";

	/**
	 * Release manager.
	 */
	protected static final ReleaseManager RELEASE_MANAGER = ServiceLocator.getService(ReleaseManager.class);

	/**
	 * Selected CPUs for which to release.
	 */
	protected final List<String> cpus;

	/** List of selected FECs to release to **/
	private final List<String> fecs;

	/** Real-Time option **/
	private boolean RTusage;

	/** Custom shell script run after the release **/
	private String customScriptPath;

	/** timing script usage **/
	private boolean customTimingScriptUsage;

	/** timing script path **/
	private String customTimingScriptPath;

	/** comfort functions usage **/
	private boolean useComfortFunctions;

	/**
	 * Constructor.
	 *
	 * @param fesaFiles
	 *            list of FESA files to release
	 * @param cpus
	 *            list of cpus for which to release
	 * @param fecs
	 *            list of fecs for which to release
	 * @param RTusage
	 *            Real-Time option usage
	 * @param customScriptPath
	 *            custom script path
	 * @param customTimingScriptUsage
	 *            timing script usage (true/false)
	 * @param customTimingScriptPath
	 *            timing script path
	 * @param useComfortFunctions
	 *            comfort functions usage (true/false)
	 */
	public ReleaseJob(List<IFile> fesaFiles, List<String> cpus, List<String> fecs, boolean RTusage, String customScriptPath,
			boolean customTimingScriptUsage, String customTimingScriptPath, boolean useComfortFunctions) {
		super(JOB_NAME, fesaFiles);
		this.cpus = cpus;
		this.fecs = fecs;
		this.RTusage = RTusage;
		this.customScriptPath = customScriptPath;
		this.customTimingScriptUsage = customTimingScriptUsage;
		this.customTimingScriptPath = customTimingScriptPath;
		this.useComfortFunctions = useComfortFunctions;
	}

	@Override
	public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
		try {
			// Documents are validated and released in the order chosen by the release manager.
			List<FesaDocument> sortedDocuments = sortForRelease();
			String message = Messages.get(Message.RELEASE_PROCESS);
			// Validation reports one unit per file and CPU pair, and so do the multi-FEC and
			// no-FEC release paths. For 3 files and 2 CPUs, that is 6 + 6 of 12 units. The
			// single-FEC path reports none.
			monitor.beginTask(message, fesaFiles.size() * cpus.size() * 2);

			// Checking the validity of FESA documents (without release)
			checkValidFesaDocuments(sortedDocuments, monitor);

			// Release takes place if and only if there is no exception raised
			// and the return status is "ok"
			if (computeReturnStatus() == Status.OK_STATUS) {
				releaseValidDocuments(sortedDocuments, monitor);
			}

			return computeReturnStatus();
		} finally {
			monitor.done();
		}
	}

	/**
	 * Validates every document once for each CPU, recording invalid files and exceptions in
	 * failures without releasing anything. Each check gets a fresh sub-monitor of 100 ticks.
	 */
	private void checkValidFesaDocuments(List<FesaDocument> sortedDocuments, IProgressMonitor monitor) {
		for (FesaDocument fesaDocument : sortedDocuments) {
			for (String cpu : cpus) {
				IFile fesaFile = PluginUtils.convertFesaDocumentToIFile(fesaDocument);
				try {
					// check whether the document is valid
					if (isValid(fesaFile, fesaDocument, SubMonitor.convert(monitor, JOB_NAME, 100))) {
						LOGGER.info("{} is valid for cpu {}", fesaFile.getName(), cpu);
					} else {
						LOGGER.error("Invalid document");
						failures.put(fesaFile, invalidDocumentException(fesaFile));
					}
				} catch (Exception e) {
					failures.put(fesaFile, e);
				}
				monitor.worked(1);
			}
		}
	}

	/**
	 * A null FEC list releases with no FEC, a single FEC releases to that FEC, and several release
	 * to all of them. A non-null empty list releases nothing but still runs the custom script.
	 */
	private void releaseValidDocuments(List<FesaDocument> sortedDocuments, IProgressMonitor monitor) {
		for (FesaDocument fesaDocument : sortedDocuments) {

			// If a FEC is chosen
			if (fecs != null) {
				// Several FECs are chosen : release on several FECs
				if (fecs.size() > 1) {
					for (String cpu : cpus) {
						try {
							String buildArguments = null;
							IProject project = PluginUtils.getProject(fesaDocument);
							if (project != null) {
								// If the project is not found, release still runs with null build
								// arguments.
								buildArguments = CDTProjectManager.getMakeTargetArguments(project, cpu);
							} else {
								LOGGER.warn("Unable to find project corresponding to " + fesaDocument.getAbsolutePath());
							}

							String message = Messages.get(Message.RELEASE_PROCESS);
							monitor.subTask(message + " " + fesaDocument.getName() + " CPU=" + cpu + " for several FECs.");
							RELEASE_MANAGER.release(fesaDocument, cpu, buildArguments, fecs, RTusage, customTimingScriptUsage, customTimingScriptPath,
									useComfortFunctions);
							LOGGER.info("{} is released for cpu {} on several FECs", fesaDocument.getName(), cpu);

						} catch (Exception e) {
							// The failure is recorded, and the remaining CPUs are still released.
							LOGGER.error("{} was NOT released for cpu {} on several FECs.", fesaDocument.getName(), cpu);
							failures.put(PluginUtils.getIFile(fesaDocument), e);
						}
						monitor.worked(1);
					}
				} else if (fecs.size() == 1) {
					// One FEC is chosen : release on the chosen FEC only
					for (String cpu : cpus) {
						try {
							String buildArguments = null;
							IProject project = PluginUtils.getProject(fesaDocument);
							if (project != null) {
								buildArguments = CDTProjectManager.getMakeTargetArguments(project, cpu);
							} else {
								LOGGER.warn("Unable to find project corresponding to " + fesaDocument.getAbsolutePath());
							}

							if (buildArguments == null) {
								LOGGER.warn("Unable to get build arguments for " + fesaDocument.getAbsolutePath());
							}
							LOGGER.info("Releasing {} for cpu {} with build arguments {}", fesaDocument.getName(), cpu, buildArguments);
							RELEASE_MANAGER.release(fesaDocument, cpu, buildArguments, fecs.get(0), RTusage, customTimingScriptUsage,
									customTimingScriptPath, useComfortFunctions);
							LOGGER.info("{} is released for cpu {}", fesaDocument.getName(), cpu);
						} catch (FesaException e) {
							LOGGER.error("Couldn't release {} for cpu {}", fesaDocument.getName(), cpu);
							failures.put(PluginUtils.getIFile(fesaDocument), e);
							// Only FesaException is caught here. The first one ends the whole
							// release, skipping the remaining CPUs, documents and the custom
							// script.
							return;
						}
					}
				}
				// Run the custom script after the release, if one is set
				if (!customScriptPath.isEmpty()) {
					// The script runs after each document whenever a FEC list is given, not once
					// per job.
					try {
						ProcessBuilder pb = new ProcessBuilder(customScriptPath);

						String scriptDirectory = "";
						// The last path segment (the script's file name) is dropped and the rest is
						// rejoined with trailing separators. For example, "/opt/tools/post.sh" gives
						// "/opt/tools/".
						String[] scriptPathSegments = customScriptPath.split(File.separator);
						for (int i = 0; i < scriptPathSegments.length - 1; i++) {
							scriptDirectory += scriptPathSegments[i];
							scriptDirectory += File.separator;
						}
						
						/* wait for the script to complete execution */
						LOGGER.info("\nRun custom shell script after release: " + customScriptPath + " in directory " + scriptDirectory);
						pb.directory(new File(scriptDirectory));
						// The error output joins the output read below, so it is drained too.
						pb.redirectErrorStream(true);
						Process p = pb.start();

						BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
						String line = null;
						while (p.isAlive()) {
							// readLine blocks until the script closes its output, so this inner
							// loop normally ends with the script. The outer loop then waits one
							// second per pass while the process is still alive.
							while ((line = br.readLine()) != null) {
								LOGGER.info(line);
							}
							LOGGER.info(".");
							Thread.sleep(1000);
						}
						br.close();
						// A non-zero exit code is only logged and does not mark a failure.
						LOGGER.info("Script return code: " + p.exitValue());
						
					} catch (Exception e) {
						LOGGER.error(e.getMessage());
					}
				}
			}
			// No FEC is chosen
			else {
				for (String cpu : cpus) {
					// This path validates each pair again before releasing, and passes an empty
					// FEC name.
					IFile f = PluginUtils.getIFile(fesaDocument);
					try {
						// check whether the document is valid
						if (isValid(f, fesaDocument, SubMonitor.convert(monitor, JOB_NAME, 100))) {
							String message = Messages.get(Message.RELEASE_PROCESS);
							monitor.subTask(message + " " + f.getName() + " CPU=" + cpu);

							String buildArguments = null;
							IProject project = PluginUtils.getProject(fesaDocument);
							if (project != null) {
								buildArguments = CDTProjectManager.getMakeTargetArguments(project, cpu);
							} else {
								LOGGER.warn("Unable to find project corresponding to " + fesaDocument.getAbsolutePath());
							}
							if (buildArguments == null) {
								LOGGER.warn("Unable to get build arguments for " + fesaDocument.getAbsolutePath());
							}
							RELEASE_MANAGER.release(fesaDocument, cpu, buildArguments, "", RTusage, customTimingScriptUsage, customTimingScriptPath,
									useComfortFunctions);
							LOGGER.info("{} is released for cpu {}.", f.getName(), cpu);
						} else {
							failures.put(f, invalidDocumentException(f));
						}
					} catch (Exception e) {
						failures.put(f, e);
						LOGGER.error("{} was NOT released for cpu {}.", f.getName(), cpu);
					}
					monitor.worked(1);
				}
			}
		}
	}

	/**
	 * Converts every selected file to a document before sorting. The list is sized to the file
	 * count.
	 */
	private List<FesaDocument> sortForRelease() {
		List<FesaDocument> documents = new ArrayList<FesaDocument>(fesaFiles.size());
		fesaFiles.forEach(fesaFile -> documents.add(PluginUtils.toFesaDocument(fesaFile)));
		return RELEASE_MANAGER.sortForRelease(documents);
	}

}
