package org.ow2.opensuit.plugin;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle and writes to the plug-in's log.
 */
public class Activator extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "org.ow2.opensuit.plugin";

	private static Activator plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance.
	 */
	public static Activator getDefault() {
		return plugin;
	}

	/**
	 * Returns an image descriptor for the image file at the given plug-in relative path.
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}

	public static void error(String message) {
		log(IStatus.ERROR, message, null);
	}

	public static void error(String message, Throwable t) {
		log(IStatus.ERROR, message, t);
	}

	public static void warn(String message) {
		log(IStatus.WARNING, message, null);
	}

	public static void info(String message) {
		log(IStatus.INFO, message, null);
	}

	private static void log(int severity, String message, Throwable t) {
		getDefault().getLog().log(new Status(severity, PLUGIN_ID, message, t));
	}
}
