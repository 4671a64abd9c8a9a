/*
 * Holds shared UI constants for the plug-in's views and dialogs. Most image descriptors are loaded
 * by path from the icons folder of the fesa.plugin.ui bundle. Three descriptors are taken from the
 * workbench's shared error, warning and info task images. The int fields give a margin and maximum
 * dialog sizes. Interface fields are static and final, so every descriptor is created once, when
 * the interface is first initialized, and later reads reuse those objects.
 */
package cern.fesa.plugin.core;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Contains UI resource preferences
 */
public interface UIPreferences {

	/**
	 * imageDescriptorFromPlugin yields null rather than throwing when the bundle or the file
	 * cannot be found, so a missing icon appears only later as a null descriptor.
	 */
	public static final ImageDescriptor FESA = AbstractUIPlugin.imageDescriptorFromPlugin("fesa.plugin.ui",
			"icons/fesa_small.png");
	public static final ImageDescriptor ASSOCIATION = AbstractUIPlugin.imageDescriptorFromPlugin("fesa.plugin.ui",
			"icons/makefile.gif");
	public static final ImageDescriptor COMPOSITION = AbstractUIPlugin.imageDescriptorFromPlugin("fesa.plugin.ui",
			"icons/file_obj.gif");
	public static final ImageDescriptor CLASS_PROJECT = AbstractUIPlugin.imageDescriptorFromPlugin("fesa.plugin.ui",
			"icons/classproject.png");
	public static final ImageDescriptor DEPLOY_PROJECT = AbstractUIPlugin.imageDescriptorFromPlugin("fesa.plugin.ui",
			"icons/deployproject.png");

	/**
	 * These three need the workbench to exist when the interface is initialized.
	 * PlatformUI.getWorkbench throws IllegalStateException otherwise, and that failure makes
	 * initialization of the whole interface fail, including the bundle icons.
	 */
	public static final ImageDescriptor ERROR = PlatformUI.getWorkbench()
			.getSharedImages()
			.getImageDescriptor(ISharedImages.IMG_OBJS_ERROR_TSK);
	public static final ImageDescriptor WARNING = PlatformUI.getWorkbench()
			.getSharedImages()
			.getImageDescriptor(ISharedImages.IMG_OBJS_WARN_TSK);
	public static final ImageDescriptor INFO = PlatformUI.getWorkbench()
			.getSharedImages()
			.getImageDescriptor(ISharedImages.IMG_OBJS_INFO_TSK);

	/**
	 * These are the plug-in's own document-status icons, separate from the workbench task images
	 * above.
	 */
	public static final ImageDescriptor VALID_DOC = AbstractUIPlugin.imageDescriptorFromPlugin("fesa.plugin.ui",
			"icons/ok.png");
	public static final ImageDescriptor WARNING_DOC = AbstractUIPlugin.imageDescriptorFromPlugin("fesa.plugin.ui",
			"icons/warning.png");
	public static final ImageDescriptor INVALID_DOC = AbstractUIPlugin.imageDescriptorFromPlugin("fesa.plugin.ui",
			"icons/error.png");

	public static final ImageDescriptor INSERT_PROPERTY = AbstractUIPlugin.imageDescriptorFromPlugin("fesa.plugin.ui",
			"icons/property.png");
	public static final ImageDescriptor INSERT_RT = AbstractUIPlugin.imageDescriptorFromPlugin("fesa.plugin.ui",
			"icons/rt.png");
	public static final ImageDescriptor INSERT_SUBSETDEFINITION = AbstractUIPlugin.imageDescriptorFromPlugin(
			"fesa.plugin.ui", "icons/createsubsetdefinition.png");

	public static final ImageDescriptor EXPAND_COLLAPSE_SELECTED_ITEM = AbstractUIPlugin.imageDescriptorFromPlugin(
			"fesa.plugin.ui", "icons/eye.png");
	public static final ImageDescriptor EXPORT_TO_DEV_ENVIRONMENT = AbstractUIPlugin.imageDescriptorFromPlugin(
			"fesa.plugin.ui", "icons/exportinstance.png");
	public static final ImageDescriptor REMOVE = AbstractUIPlugin
			.imageDescriptorFromPlugin("fesa.plugin.ui", "icons/remove.png");


	public static final int MARGIN = 20;
	/**
	 * The width limit pairs with the height limit below, whose constant name is spelled HIGHT, so
	 * any reference must use that spelling.
	 */
	public static final int MAX_DIALOG_WIDTH = 640;
	public static final int MAX_DIALOG_HIGHT = 400;

}
