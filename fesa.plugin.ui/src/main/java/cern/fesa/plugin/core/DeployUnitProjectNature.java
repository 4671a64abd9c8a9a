package cern.fesa.plugin.core;

import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Project nature for FESA deploy-unit projects; the helpers below add, remove or switch to it
 * together with the C++ nature.
 */
public class DeployUnitProjectNature extends FesaProjectNature {

	public static final String DEPLOY_UNIT_NATURE_ID = "cern.fesa.plugin.core.fesaDeployProjectNature";

	/**
	 * Adds the DeployUnit nature by adding the IProjectNature ID and the CNature ID to
	 * the natures of this project
	 * 
	 * @param project
	 *            The IProject to add the nature to
	 */
	public static void addDeployUnitNature(IProject project, IProgressMonitor mon) throws CoreException {
		IProgressMonitor monitor = mon;
		// A null monitor is swapped for a no-op one so the steps below need no null checks.
		if (monitor == null) {
			monitor = new NullProgressMonitor();
		}

		try {
			monitor.beginTask(Messages.get(Message.CONFIGURING_PROJECT_NATURE_PROCESS), 2);
			// Converted to 100 ticks and split 50/50 between the two nature changes.
			SubMonitor subMonitor = SubMonitor.convert(monitor, 100);
			addNature(project, DEPLOY_UNIT_NATURE_ID, subMonitor.split(50));
			addCppNature(project, subMonitor.split(50));
		} finally {
			// Called in finally so the monitor is finished even when a nature change throws
			// CoreException.
			monitor.done();
		}

	}

	/**
	 * Removes the DeployUnit nature by removing the IProjectNature ID and the CNature ID
	 * from the natures of this project
	 * 
	 * @param project
	 *            The IProject to remove the nature from
	 */
	public static void removeDeployUnitNature(IProject project, IProgressMonitor mon) throws CoreException {
		IProgressMonitor monitor = mon;
		if (monitor == null) {
			monitor = new NullProgressMonitor();
		}

		try {
			monitor.beginTask(Messages.get(Message.CONFIGURING_PROJECT_NATURE_PROCESS), 2);
			SubMonitor subMonitor = SubMonitor.convert(monitor, 100);
			removeNature(project, DEPLOY_UNIT_NATURE_ID, subMonitor.split(50));
			removeCppNature(project, subMonitor.split(50));
		} finally {
			monitor.done();
		}
	}

	public static void convertToDeployUnitNature(IProject project, IProgressMonitor mon) throws CoreException {
		IProgressMonitor monitor = mon;
		if (monitor == null) {
			monitor = new NullProgressMonitor();
		}

		try {
			monitor.beginTask(Messages.get(Message.CONFIGURING_PROJECT_NATURE_PROCESS), 2);
			SubMonitor subMonitor = SubMonitor.convert(monitor, 100);
			// Clears every nature first, so the result holds only the deploy-unit and C++ natures
			// added by addDeployUnitNature.
			removeAllNatures(project, subMonitor.split(50));
			addDeployUnitNature(project, subMonitor.split(50));
		} finally {
			monitor.done();
		}
	}
}
