package cern.fesa.plugin.editor.instance;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Label provider for tree items of instance multi-page editor
 *
 */
public class InstanceEditorLabelProvider implements ILabelProvider {

	/**
	 * DEVICE and EVENT have no entry here, so those items are drawn without an icon.
	 */
	private Map<InstanceEditorTreeDataType, Image> icons = new HashMap<>();

	/**
	 * Constructor
	 */
	public InstanceEditorLabelProvider() {				
		icons.put(InstanceEditorTreeDataType.INSTANCE, AbstractUIPlugin.imageDescriptorFromPlugin(
				"fesa.plugin.ui", //$NON-NLS-1$
				"icons/instance.png").createImage()); //$NON-NLS-1$
		
		icons.put(InstanceEditorTreeDataType.CLASS, AbstractUIPlugin.imageDescriptorFromPlugin(
				"fesa.plugin.ui", //$NON-NLS-1$
				"icons/fesa.png").createImage()); //$NON-NLS-1$
		
		icons.put(InstanceEditorTreeDataType.EVENTS, AbstractUIPlugin.imageDescriptorFromPlugin(
				"fesa.plugin.ui", //$NON-NLS-1$
				"icons/createsubsets.png").createImage()); //$NON-NLS-1$
		
		// One image is shared by the DEVICES and GLOBAL_DEVICE entries.
		Image device = AbstractUIPlugin.imageDescriptorFromPlugin(
				"fesa.plugin.ui", //$NON-NLS-1$
				"icons/device.png").createImage(); //$NON-NLS-1$
		
		icons.put(InstanceEditorTreeDataType.DEVICES, device);		
		icons.put(InstanceEditorTreeDataType.GLOBAL_DEVICE, device);						
	}

	@Override
	public void addListener(ILabelProviderListener listener) {
		// Nothing needed
	}

	@Override
	public void dispose() {
		// The images created by the constructor; disposing the shared device image twice does nothing
		icons.values().forEach(Image::dispose);
	}

	@Override
	public boolean isLabelProperty(Object element, String property) {
		// Property changes never trigger a relabel.
		return false;
	}

	@Override
	public void removeListener(ILabelProviderListener listener) {
		// Nothing needed		
	}
	
	/**
	 * Returns the icon registered for the type of the tree item, or null if there is none.
	 */
	@Override
	public Image getImage(Object element) {
		InstanceEditorTreeData d = (InstanceEditorTreeData)element;
		// A type with no registered icon, including a null type, gives null.
		return icons.getOrDefault(d.getType(), null);
	}

	@Override
	public String getText(Object element) {		
		return ((InstanceEditorTreeData)element).getText();
	}

}
