/*
 * Builds the instance editor tree lazily from node types. getElements wraps the input in one
 * INSTANCE root, and getChildren expands each node by its type. A unit expands into its class
 * instances, and a class into event, global-device and device group nodes. The event and device
 * groups expand into one leaf per element.
 */
package cern.fesa.plugin.editor.instance;

import cern.fesa.model.instance.DeviceInstance;
import cern.fesa.model.instance.EventInstance;
import cern.fesa.model.instance.FesaClassInstance;
import cern.fesa.model.instance.InstantiationUnit;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Content provider for instance editor page tree
 *
 */
public class InstanceEditorContentProvider implements ITreeContentProvider {
	
	@Override
	public void dispose() {
		// Nothing needed
		
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// Nothing needed
		
	}

	@Override
	public Object[] getElements(Object elem) {
		return new Object[] { new InstanceEditorTreeData(elem, Messages.get(Message.INSTANCE), InstanceEditorTreeDataType.INSTANCE) };
	}

	@Override
	public Object[] getChildren(Object elem) {
		InstanceEditorTreeData d = (InstanceEditorTreeData)elem;
		List<InstanceEditorTreeData> children = new ArrayList<>();
		// A node without a type has no children.
		if (d.getType() == null) {
			return new Object[]{};
		}
		switch(d.getType()) {
		case INSTANCE:			
			InstantiationUnit instance = (InstantiationUnit)d.getObject();
			for (FesaClassInstance c: instance.getFesaClassInstances()) {
				children.add(new InstanceEditorTreeData(c, c.getName(), InstanceEditorTreeDataType.CLASS));
			}
			break;
		case CLASS:			
			FesaClassInstance c = (FesaClassInstance)d.getObject();
			children.add(new InstanceEditorTreeData(c.getEventInstances(), Messages.get(Message.EVENTS), InstanceEditorTreeDataType.EVENTS));			
			// The global device instance must be non-null, because its name is read for the label.
			children.add(new InstanceEditorTreeData(c.getGlobalDeviceInstance(), Messages.get(Message.TREE_GLOBAL_DEVICE_TAG, c.getGlobalDeviceInstance().getName()), InstanceEditorTreeDataType.GLOBAL_DEVICE));
			children.add(new InstanceEditorTreeData(c.getDeviceInstances(), Messages.get(Message.DEVICE_INSTANCES), InstanceEditorTreeDataType.DEVICES));
			break;
		case DEVICES:
			// DEVICES and EVENTS nodes hold the collections placed there by the CLASS case, which
			// is what makes these unchecked casts hold.
			Collection<DeviceInstance> devices = (Collection<DeviceInstance>)d.getObject();
			for (DeviceInstance dev : devices) {
				children.add(new InstanceEditorTreeData(dev, dev.getName(), InstanceEditorTreeDataType.DEVICE));
			}
			break;			
		case EVENTS:
			Collection<EventInstance> events = (Collection<EventInstance>)d.getObject();
			for (EventInstance e : events) {
				children.add(new InstanceEditorTreeData(e, e.getName(), InstanceEditorTreeDataType.EVENT));
			}	
			break;
		// DEVICE, GLOBAL_DEVICE and EVENT nodes are leaves.
		default:
			break;
		}
		return children.toArray();
	}

	@Override
	public Object getParent(Object element) {
		// Parents are not tracked, so the viewer cannot walk upward from a node.
		return null;
	}

	@Override
	public boolean hasChildren(Object elem) {
		// The full child array is built just to test it; a CLASS node always yields three
		// children.
		if (getChildren(elem).length > 0) {
			return true;
		}
		return false;
	}

}
