package gsi.fesa.plugin.job;

import cern.fesa.control.utils.LabUtils;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.plugin.editor.internal.DeviceInstanceUtil;
import cern.fesa.plugin.job.ValidationJob;

import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Job to update all global device instances of a device of one or multiple FESA instances.
 *
 */
public class UpateGlobalDeviceNameJob extends ValidationJob {
    /**
     * The logger of the class.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(UpateGlobalDeviceNameJob.class);

    /**
     * The name of the job.
     */
    private static final String JOB_NAME = "FESA global device name update job";

    /**
     * Constructor.<br>
     * <br>
     * Creates a new {@link UpateGlobalDeviceNameJob} object.
     *
     * @param fesaFiles All FESA files that shall be validated.
     */
    public UpateGlobalDeviceNameJob(final List<IFile> fesaFiles) {
        super(JOB_NAME, fesaFiles);
    }

    /**
     * Sets the name attribute of every global device element to the name derived from the
     * instance. A file is written back only if at least one name differs. Errors are collected per
     * file, so one bad file does not stop the rest.
     */
    @Override
    public IStatus runInWorkspace(IProgressMonitor pMonitor) throws CoreException {
        try {
            final String syncMessage = "Update global device name in instance.";
            // The total is twice the file count, e.g. 3 files give 6 units: each iteration reports
            // one unit through the validation's slice and one through worked(1).
            pMonitor.beginTask(syncMessage, fesaFiles.size() * 2);
            for (final IFile f : fesaFiles) {
                final String fileName = f.getName();
                try {
                    final FesaDocument d = new FesaDocument(f.getLocationURI());
                    if (isValid(f, d, pMonitor.slice(1))) {
                        pMonitor.subTask(syncMessage + " " + fileName);

                        FesaEntity entity = d.read();
                        if (entity instanceof InstantiationClass) {
                            InstantiationClass instance = (InstantiationClass) entity;
                            boolean someThingWasUpdated = false;

                            // Get a list of all global device instances.
                            List<Element> globalDevices = instance.getGlobalInstanceElements();

                            // Iterate over global device instances
                            for (Iterator iterator = globalDevices.iterator(); iterator.hasNext();) {
                                Element deviceElement = (Element) iterator.next();
                                // A global device without a name attribute throws here, outside
                                // the inner try. The whole file is then recorded as a failure and
                                // none of its changes are persisted.
                                String globalDeviceName = deviceElement.getAttributeNode("name").getValue();
                                // This depends only on the instance, so every global device
                                // element in the file receives the same name.
                                String newGlobalDeviceName = LabUtils.createGlobalDeviceName(instance);

                                // An error in this block skips only the current element; the loop
                                // continues with the next one.
                                try {
                                LOGGER.info("Check name of global device instance {}.", globalDeviceName);
                                LOGGER.trace("Global device {}: old name: {}, new name: {}", globalDeviceName, globalDeviceName, newGlobalDeviceName);
                                
                                if (!globalDeviceName.equals(newGlobalDeviceName)) {
                                    deviceElement.setAttribute("name", newGlobalDeviceName);
                                    LOGGER.info("Global device {}: name {} updated to {}", globalDeviceName, globalDeviceName, newGlobalDeviceName);
                                    someThingWasUpdated = true;
                                }
                                
                                }catch( Exception e) {
                                    LOGGER.warn(e.getMessage());                                
                                }
                            }

                            // Unchanged files are never rewritten on disk.
                            if (someThingWasUpdated) {
                                Document document = instance.getXmlDocument();                        
                                DeviceInstanceUtil.persist(document, f.getLocation().toFile());
                                LOGGER.info("Update of global device name was performed. See above.");                            
                            } else {
                                LOGGER.info("No update of global device name necessary. Nothing done.");
                            }

                        } // End: if instance is an 'InstantiationClass'.

                        // The file was written through java.io, so the project is refreshed for
                        // the workspace to see it. This runs for every valid file, even when the
                        // entity is not an InstantiationClass.
                        f.getProject().refreshLocal(IResource.DEPTH_INFINITE, null);

                    } // End: if instance is valid.
                    else {
                        // Invalid documents are recorded as failures and skipped.
                        failures.put(f, invalidDocumentException(f));
                    }
                } catch (Exception e) {
                    failures.put(f, e);
                }

                pMonitor.worked(1);
            } // End: loop over FESA files
            return computeReturnStatus();
        } finally {
            pMonitor.done();
        }
    } // End: runInWorkspace.

    @Override
    protected ISchedulingRule createJobRule() {
        return fesaProjectRule();
    }
} // End: UpateGlobalDeviceNameJob.
