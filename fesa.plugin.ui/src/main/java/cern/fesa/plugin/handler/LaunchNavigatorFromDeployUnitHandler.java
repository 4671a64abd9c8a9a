/*
 * Launches FESA Explorer from deploy-unit files by scheduling a NavigatorJob on resolved
 * instantiation files, with the error-report dialog attached. When a launch parameter is present,
 * it names the instance directly and is parsed by the LaunchParam nested here. Otherwise each
 * selected file's own project is scanned, and its first instantiation file is used. Results are
 * cached per project name for the lifetime of the handler object.
 */
package cern.fesa.plugin.handler;

import cern.fesa.control.resource.DeployUnitProjectLocator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.job.NavigatorJob;
import cern.fesa.plugin.popup.ErrorReportDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler for the launch FESA Explorer from a deploy-unit.
 * 
 *
 */
public class LaunchNavigatorFromDeployUnitHandler extends BaseHandler implements IHandler {
	/**
	 * Logger for this class.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(LaunchNavigatorFromDeployUnitHandler.class);
	
	/**
	 * Uses the same encoding as the FEC handler's LaunchParam: the class, deploy unit, instance
	 * file and FEC names joined with the platform file separator.
	 */
	public static class LaunchParam {
		public String className;
		public String du;
		public String fecName;
		public String instanceFile;

		public LaunchParam(String className, String du, String fecName, String instanceFile) {
			this.className = className;
			this.du = du;
			this.fecName = fecName;
			this.instanceFile = instanceFile;
		}

		/**
		 * The fields appear in the order class, du, instanceFile, fecName, while the constructor
		 * takes fecName before instanceFile.
		 */
		public String toString() {
			return className + File.separator + du + File.separator + instanceFile + File.separator + fecName;
		}

		/**
		 * Does not preserve equality.
		 */
		public static LaunchParam fromString(String value) throws FesaException {
			int classSep = value.indexOf(File.separatorChar);
			if (classSep == -1) {
				throw new FesaException("Invalid LaunchParam: " + value);
			}

			int duSep = value.indexOf(File.separatorChar, classSep + 1);
			if (duSep == -1) {
				throw new FesaException("Invalid LaunchParam: " + value);
			}

			int instanceSep = value.indexOf(File.separatorChar, duSep + 1);
			if (instanceSep == -1) {
				throw new FesaException("Invalid LaunchParam: " + value);
			}

			return new LaunchParam(value.substring(0, classSep), value.substring(classSep + 1, duSep),
					value.substring(instanceSep + 1), value.substring(duSep + 1, instanceSep));
		}
	}
	
	/**
	 * One instance file per deploy-unit project name.
	 */
	private Map<String, IFile> instanceToLaunch = new HashMap<String, IFile>();

	/**
	 * Search for a default instance to launch in the FESA project.
	 * 
	 * @param classFile
	 *            a FESA file (class).
	 * @return the instantiation file to launch
	 */
	private IFile getDefaultInstance(IFile classFile) {
		IProject project = classFile.getProject();

		// An entry whose file no longer exists is evicted, so the project is scanned again below.
		if (instanceToLaunch.containsKey(project.getName())) {
			IFile instance = instanceToLaunch.get(project.getName());
			if (!instance.exists()) {
				instanceToLaunch.remove(project.getName());
			}
		}
		if (!instanceToLaunch.containsKey(project.getName())) {
			try {
				// Scans the project the selected file belongs to, not a deploy unit found by a
				// lookup, and keeps only the first instantiation file returned.
				List<FesaDocument> instances = DeployUnitProjectLocator.getInstantiationClasses(classFile.getProject().getLocation().toFile());
				if (instances.size() > 0) {
					IFile instance = PluginUtils.getIFile(instances.get(0));
					instanceToLaunch.put(project.getName(), instance);
				}
			} catch (Exception e) {
				// Any exception is logged and the project stays uncached, so null is returned and
				// this file is skipped.
				LOGGER.error("Error processing file " + classFile.getLocation().toString(), e);
			}
		}
		return instanceToLaunch.get(project.getName());
	}

	/**
	 * {@inheritDoc}
	 */
	public Object execute(final ExecutionEvent event) throws ExecutionException {
		List<IFile> instanceFiles = null;
		// Without this parameter, the command works on the current selection.
		String launchString = (String) event.getParameters()
				.get("cern.fesa.plugin.commands.navigator.launchFromDeployUnit.launch");
		if (launchString == null) {
			List<IFile> classFiles = retrieveFesaFiles(event);
			instanceFiles = new ArrayList<IFile>(classFiles.size());
			for (IFile classFile : classFiles) {
				IFile instanceFile = getDefaultInstance(classFile);
				if (instanceFile != null) {
					instanceFiles.add(instanceFile);
				}
			}
		} else {
			try {
				LaunchParam launch = LaunchParam.fromString(launchString);
				IFile instance = PluginUtils.getInstanceFile(launch.du, launch.fecName, launch.instanceFile);

				instanceFiles = new ArrayList<IFile>(1);
				instanceFiles.add(instance);
				// Stored under the deploy-unit project's name, as getDefaultInstance looks it up.
				instanceToLaunch.put(launch.du, instance);
			} catch (FesaException e) {
				LOGGER.error("Error launching FESA Explorer for " + launchString, e);
			}
		}

		// Skipped when parsing failed, which leaves the list null, or when no selected project had
		// an instantiation file.
		if (instanceFiles != null && instanceFiles.size() > 0) {
			NavigatorJob job = new NavigatorJob(instanceFiles);
			ErrorReportDialog.openErrorReportOnFailure(job);
			job.schedule();
		}

		return null;
	}
}
