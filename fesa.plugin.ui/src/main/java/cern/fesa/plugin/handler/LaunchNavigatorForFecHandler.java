/*
 * Resolves instantiation files and schedules a NavigatorJob on them, with the error-report dialog
 * attached. If the command carries a launch parameter, it is parsed into a LaunchParam and the
 * named instance file is fetched directly. Otherwise each selected class file is mapped to a
 * default instance through the deploy units that use the class. Resolved instances are cached in a
 * map held by this handler object, and nothing is scheduled when no instance is found.
 */
package cern.fesa.plugin.handler;

import cern.fesa.control.resource.DeployUnitProjectLocator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.finder.DeployUnitFinder;
import cern.fesa.plugin.job.NavigatorJob;
import cern.fesa.plugin.popup.ErrorReportDialog;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler for the launch FESA Explorer for a FEC.
 * 
 *
 */
public class LaunchNavigatorForFecHandler extends BaseHandler implements IHandler {

	/**
	 * Carries the class, deploy unit, FEC and instance file names, joined and split with the
	 * platform file separator.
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
		 * The instance file comes before the FEC name here, while the constructor takes the FEC
		 * first; fromString undoes that swap.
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
	 * Logger for this class.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(LaunchNavigatorForFecHandler.class);

	/**
	 * Holds one default instance per project name and is filled both here and by explicit
	 * launches. Entries are only removed one at a time when their file is gone.
	 */
	private Map<String, IFile> classInstanceToLaunch = new HashMap<String, IFile>();

	private DeployUnitFinder deployUnitFinder = ServiceLocator.getService(DeployUnitFinder.class);

	/**
	 * Search for a default instance to launch in the FESA project.
	 * 
	 * @param classFile
	 *            a FESA file (class).
	 * @return the instantiation file to launch
	 */
	private IFile getDefaultInstance(IFile classFile) {
		IProject project = classFile.getProject();

		// A cached instance whose file was deleted is dropped here, so the lookup below runs again
		// instead of returning a missing file.
		if (classInstanceToLaunch.containsKey(project.getName())) {
			IFile instance = classInstanceToLaunch.get(project.getName());
			if (!instance.exists()) {
				classInstanceToLaunch.remove(project.getName());
			}
		}
		if (!classInstanceToLaunch.containsKey(project.getName())) {
			try {
				// Reads the class, asks the finder for the deploy units that use it, and takes the
				// first instantiation file of the first deploy unit's project. The set's iteration
				// order decides which deploy unit that is.
				DesignClass designClass = new FesaDocument(classFile.getLocation().toFile()).read();
				Set<IFile> dus = deployUnitFinder.findDeployUnitsForClass(designClass, false);
				if (dus.size() > 0) {
					IFile deployUnitFile = dus.iterator().next();
					File duRoot = deployUnitFile.getProject().getLocation().toFile();
					List<FesaDocument> instances = DeployUnitProjectLocator.getInstantiationClasses(duRoot);
					if (instances.size() > 0) {
						IFile instance = PluginUtils.getIFile(instances.get(0));

						classInstanceToLaunch.put(project.getName(), instance);
					}
				}
			} catch (FesaException e) {
				// The cache stays empty for this project, so null is returned and the class is
				// skipped.
				LOGGER.error("Error processing file " + classFile.getLocation().toString(), e);
			}
		}
		return classInstanceToLaunch.get(project.getName());
	}

	/**
	 * {@inheritDoc}
	 */
	public Object execute(final ExecutionEvent event) throws ExecutionException {
		List<IFile> instanceFiles = null;
		String launchString = (String) event.getParameters()
				.get("cern.fesa.plugin.commands.navigator.launchFromClass.launch");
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
				// Cached under the parameter's class name, while getDefaultInstance reads by
				// project name, so that method finds this entry only when the two names match.
				classInstanceToLaunch.put(launch.className, instance);
			} catch (FesaException e) {
				LOGGER.error("Error launching FESA Explorer for " + launchString, e);
			}
		}

		if (instanceFiles != null && instanceFiles.size() > 0) {
			NavigatorJob job = new NavigatorJob(instanceFiles);
			ErrorReportDialog.openErrorReportOnFailure(job);
			job.schedule();
		}

		return null;
	}
}
