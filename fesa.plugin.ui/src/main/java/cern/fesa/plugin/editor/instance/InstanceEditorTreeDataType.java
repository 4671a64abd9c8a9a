package cern.fesa.plugin.editor.instance;

/**
 * Type of data in the tree on the instance multi-page editor
 *
 */
public enum InstanceEditorTreeDataType {
	INSTANCE,
	CLASS,
	/**
	 * DEVICES and EVENTS wrap collections; DEVICE and EVENT are leaves.
	 */
	DEVICES,
	DEVICE,
	GLOBAL_DEVICE,
	EVENTS,
	EVENT
}
