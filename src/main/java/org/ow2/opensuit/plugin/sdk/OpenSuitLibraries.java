/*
 * Finds the Open SUIT versions bundled with the plug-in by listing the subdirectories of its lib
 * folder, maps each directory name to its directory, and caches that map on first use.
 */
package org.ow2.opensuit.plugin.sdk;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.FileLocator;
import org.ow2.opensuit.plugin.Activator;

public class OpenSuitLibraries {

	private static Map<String, File> libraries;

	private static void loadLibraries() throws IOException {
		// The map is assigned before the existence check, so a missing lib folder leaves it empty
		// rather than null, and getLibraries never scans again.
		libraries = new HashMap<String, File>();
		URL installURL = FileLocator.toFileURL(Activator.getDefault().getBundle().getEntry("/"));
		File libDirectory = new File(installURL.getFile(), "lib");
		if (!libDirectory.exists()) {
			Activator.warn("Cannot find Open SUIT libraries: "
					+ libDirectory.getAbsolutePath() + " does not exist.");
			throw new IOException(
					"Cannot find Open SUIT libraries. "
					+ libDirectory.getAbsolutePath() + " does not exist.");

		}
		for (File file : libDirectory.listFiles()) {
			if (file.isDirectory()) {
				libraries.put(file.getName(), file);
			}
		}
	}


	/**
	 * Returns a collection of library locations in the plug-in instance.
	 * Each location is associated to a version.
	 * @return a non-null collection.
	 */
	public static synchronized Map<String, File> getLibraries() {

		// Lazy loading
		if (libraries == null) {
			try {
				loadLibraries();
			} catch( final IOException ex ) {
				ex.printStackTrace();
			}
		}
		return libraries;
	}
}
