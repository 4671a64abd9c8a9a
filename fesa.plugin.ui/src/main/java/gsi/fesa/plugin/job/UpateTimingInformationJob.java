/*
 * Brings device timing settings in FESA instance files into line with the lab database. Each file
 * is validated through the inherited isValid, read, and, when it holds an InstantiationClass,
 * every device element is looked up in the database by its name; the value attributes of its
 * accelerator, acceleratorZone and timingDomain elements are overwritten where the database gives
 * a different, non-empty value. A file is written back only when at least one value changed, and
 * the project is refreshed afterwards. Problems per file go into the inherited failures map, from
 * which computeReturnStatus builds the job's result.
 */
package gsi.fesa.plugin.job;

import cern.fesa.control.database.LabDataBaseManager;
import cern.fesa.control.release.ReleaseManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.plugin.editor.internal.DeviceInstanceUtil;
import cern.fesa.plugin.job.ValidationJob;
import cern.fesa.utils.service.ServiceLocator;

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
import org.w3c.dom.NodeList;

/**
 * Job to update timing information of a device from data base.
 *
 */
public class UpateTimingInformationJob extends ValidationJob {
    /**
     * The logger of the class.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(UpateTimingInformationJob.class);

    /**
     * The name of the job.
     */
    private static final String JOB_NAME = "FESA timing configuration update job";

    /**
     * Data base manager.
     */
    LabDataBaseManager labDataBaseManager;

    /**
     * Constructor.<br>
     * <br>
     * Creates a new {@link UpateTimingInformationJob} object.
     *
     * @param fesaFiles All FESA files that shall be validated.
     */
    public UpateTimingInformationJob(final List<IFile> fesaFiles) {
        super(JOB_NAME, fesaFiles);
        // Looked up once at construction and reused for every device lookup in runInWorkspace.
        labDataBaseManager = ServiceLocator.getService(LabDataBaseManager.class);
    }

    @Override
    public IStatus runInWorkspace(IProgressMonitor pMonitor) throws CoreException {
        try {
            final String syncMessage = "Update timing information in instance.";
            // The total is twice the file count, e.g. 4 files give 8 units; each iteration reports
            // one unit through the validation's slice and one through worked(1).
            pMonitor.beginTask(syncMessage, fesaFiles.size() * 2);
            // Each file has its own try block, so an error in one file is recorded and the loop
            // moves on to the next file.
            for (final IFile f : fesaFiles) {
                final String fileName = f.getName();
                try {
                    final FesaDocument d = new FesaDocument(f.getLocationURI());
                    // Validation uses a one-unit slice of the monitor, which is the first of the
                    // two units reserved for this file.
                    if (isValid(f, d, pMonitor.slice(1))) {
                        pMonitor.subTask(syncMessage + " " + fileName);

                        final FesaEntity entity = d.read();
                        if (entity instanceof InstantiationClass) {
                            final InstantiationClass instance = (InstantiationClass) entity;
                            // Set by any of the three update loops; it decides whether the
                            // document is persisted.
                            boolean someThingWasUpdated = false;
                            ServiceLocator.getService(ReleaseManager.class).getCurrentReleaseEnvironment().getName();
                            
                            // Get a list of all device instances.
                            List<Element> devices = instance.getAllDeviceElements();

                            // Iterate over device instances
                            for (Iterator iterator = devices.iterator(); iterator.hasNext();) {
                                Element	deviceElement = (Element) iterator.next();                       
                                // If a device element has no name attribute, getAttributeNode
                                // returns null and the resulting exception is caught below, which
                                // records the whole file as failed.
                                String deviceName = deviceElement.getAttributeNode("name").getValue();
                                // One database lookup per device supplies all three new values
                                // used below.
                                LabDataBaseManager.DeviceConfiguration deviceConfiguration = labDataBaseManager.getDeviceConfigurationUpdate(deviceName);
                                String newAcceleratorZone = deviceConfiguration.getAcceleratorZone();
                                String newTimingDomain = deviceConfiguration.getTimingConfiguration();
                                String newAccelerator = deviceConfiguration.getAccelerator();
                                
                                LOGGER.info("Check accelerator of device instance {}.", deviceName);
                                // getElementsByTagName matches every descendant with this tag, not
                                // just direct children, so each match has its value attribute
                                // checked.
                                final NodeList acc = deviceElement.getElementsByTagName("accelerator");
                                for (int i = 0; i < acc.getLength(); i++) {
                                    final org.w3c.dom.Node acceleratorNode = acc.item(i).getAttributes().getNamedItem("value");
                                    String accelerator = acceleratorNode.getNodeValue();
                                    LOGGER.trace("Device {}: old accelerator: {}, new accelerator: {}", deviceName, accelerator, newAccelerator);
                                    
                                    // An empty database value keeps the file's current value; for
                                    // example an empty newAccelerator leaves "SIS" unchanged,
                                    // while "ESR" replaces "SIS" and marks the document as
                                    // updated.
                                    if (!newAccelerator.isEmpty()) {
                                        if (!accelerator.equals(newAccelerator)) {
                                            acceleratorNode.setNodeValue(newAccelerator);
                                            LOGGER.info("Device {}: accelerator {} updated to {}", deviceName, accelerator, newAccelerator);
                                            someThingWasUpdated = true;
                                        } else {
                                            LOGGER.info("  No update of accelerator configuration of device " + deviceName + " necessary.");
                                        }
                                    }
                                }


                                LOGGER.info("Check accelerator zone of device instance {}.", deviceName);
                                // Same rule as for the accelerator: an empty zone from the
                                // database changes nothing, and an equal zone is only logged.
                                final NodeList accZ = deviceElement.getElementsByTagName("acceleratorZone");
                                for (int i = 0; i < accZ.getLength(); i++) {
                                    final org.w3c.dom.Node acceleratorZoneNode = accZ.item(i).getAttributes().getNamedItem("value");
                                    String acceleratorZone = acceleratorZoneNode.getNodeValue();
                                    LOGGER.trace("Device {}: old accelerator zone: {}, new accelerator zone: {}", deviceName, acceleratorZone, newAcceleratorZone);
                                    
                                    if (!newAcceleratorZone.isEmpty()) {
                                        if (!acceleratorZone.equals(newAcceleratorZone)) {
                                            acceleratorZoneNode.setNodeValue(newAcceleratorZone);
                                            LOGGER.info("Device {}: accelerator zone {} updated to {}", deviceName, acceleratorZone, newAcceleratorZone);
                                            someThingWasUpdated = true;
                                        } else {
                                            LOGGER.info("  No update of accelerator zone configuration of device " + deviceName + " necessary.");
                                        }
                                    }
                                }

                                LOGGER.info("Check timing domain of device instance {}.", deviceName);
                                // Same rule again for the timing domain, which comes from the
                                // configuration's timing configuration value.
                                final NodeList td = deviceElement.getElementsByTagName("timingDomain");
                                for (int i = 0; i < td.getLength(); i++) {
                                    final org.w3c.dom.Node timingDomainNode = td.item(i).getAttributes().getNamedItem("value");
                                    String timingDomain = timingDomainNode.getNodeValue();
                                    LOGGER.trace("Device {}: old timing domain: {}, new timing domain: {}", deviceName, timingDomain, newTimingDomain);
                                    
                                    if (!newTimingDomain.isEmpty()) {
                                        if (!timingDomain.equals(newTimingDomain)) {
                                            timingDomainNode.setNodeValue(newTimingDomain);
                                            LOGGER.info("Device {}: timing domain {} updated to {}", deviceName, timingDomain, newTimingDomain);
                                            someThingWasUpdated = true;
                                        } else {
                                            LOGGER.info("  No update of timing configuration of device " + deviceName + " necessary.");
                                        }
                                    }
                                }

                           }
                            

                            // Changes are only made in the in-memory DOM up to here; the whole
                            // document is written to the file's filesystem location in a single
                            // persist call.
                            if (someThingWasUpdated) {
                                Document document = instance.getXmlDocument();                        
                                DeviceInstanceUtil.persist(document, f.getLocation().toFile());
                                LOGGER.info("Update of timing configuration in " + f.getLocation().toFile().getName() + " was necessary. See above.");
                            }

                            // The refresh runs even when nothing was written, so the workspace
                            // stays in step with files changed outside it.
                            f.getProject().refreshLocal(IResource.DEPTH_INFINITE, null);

                        } // End: if instance is an 'InstantiationClass'.
                        else {
                            // A valid document that does not contain an InstantiationClass is
                            // recorded with the same exception as an invalid one.
                            failures.put(f, invalidDocumentException(f));
                        }

                    } // End: if instance is valid.
                    else {
                        failures.put(f, invalidDocumentException(f));
                    }
                } catch (Exception e) {
                    // Any exception, for example from the database lookup, lands here; edits
                    // already made in that file's DOM are dropped because persist is never
                    // reached.
                    failures.put(f, e);
                }

                // Reached for every file, including failed ones, so each iteration reports its
                // second unit and the total set in beginTask is used up.
                pMonitor.worked(1);
            } // End: loop over FESA files
            // The status is built from the failures map filled in above.
            return computeReturnStatus();
        } finally {
            // In the finally block, so the monitor is closed even when an exception escapes the
            // loop.
            pMonitor.done();
        }
    } // End: runInWorkspace.

    @Override
    protected ISchedulingRule createJobRule() {
        // Scheduling uses the FESA project rule provided by the base job.
        return fesaProjectRule();
    }
} // End: UpateTimingInformationJob.
