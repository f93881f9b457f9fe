/*
 * Helpers that read and write per-project preferences under one project-scoped node, switch the
 * project nature to match the enabled flag, and convert between workspace files, file-system files
 * and a class loader built from a Java project's runtime classpath. savePrefs ties these together:
 * it reads the stored values into an OpenSuitPrefs, compares them with the new ones through
 * equals, writes and flushes only on change, then adds or removes the nature. The keys enabled,
 * rootwebappdir and rootxml are read with the same defaults in loadPrefs and savePrefs, so both
 * treat unset keys alike.
 */
package org.ow2.opensuit.plugin.utils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IScopeContext;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.JavaRuntime;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Utility methods.
 */
public class PluginUtils {
	
	/* Preference store constants */ 
    private static final String PLUGIN_CONFIG_NODE = "org.ow2.opensuit";

    public static OpenSuitPrefs loadPrefs(final IProject project) {
    	OpenSuitPrefs ret = new OpenSuitPrefs();
        IScopeContext scope = new ProjectScope(project);
        IEclipsePreferences pref = scope.getNode(PluginUtils.PLUGIN_CONFIG_NODE);
        // Unset keys give a disabled plug-in and empty strings; if no node is returned the fields
        // keep their initial values, false and null.
        if (pref != null) {
        	ret.setPluginEnabled(pref.getBoolean("enabled", false));
        	ret.setRootWebAppDir(pref.get("rootwebappdir", ""));
        	ret.setRootXml(pref.get("rootxml", ""));
            
        }
        return ret;
    }

    /**
     * Registers a listener on the Open SUIT preferences of the project.
     * @param project
     */
    public static boolean registerPreferencesListener(IProject project, IEclipsePreferences.IPreferenceChangeListener listener){
        IScopeContext scope = new ProjectScope(project);
        IEclipsePreferences pref = scope.getNode(PluginUtils.PLUGIN_CONFIG_NODE);
        if (pref == null) {
        	return false;
        }        
        
        // The listener sits on the same node savePrefs writes, so it is told of each value put
        // there; false means no node was available.
        pref.addPreferenceChangeListener(listener);
    	return true;
    }

    public static boolean savePrefs(final IProject project, final OpenSuitPrefs prefs) {
        IScopeContext scope = new ProjectScope(project);
        IEclipsePreferences pref = scope.getNode(PluginUtils.PLUGIN_CONFIG_NODE);
        if (pref == null) {
        	return false;
        }
        
        
        // Stored values are read with loadPrefs' defaults so an unset key and its default compare
        // equal and don't count as a change.
        OpenSuitPrefs previous = new OpenSuitPrefs();
        previous.setPluginEnabled(pref.getBoolean("enabled", false));
        previous.setRootWebAppDir(pref.get("rootwebappdir", ""));
        previous.setRootXml(pref.get("rootxml", ""));

        // No change, nothing to do
    	if (prefs.equals(previous)) {	
        	// False here means nothing was written; a failed flush or nature change below also
        	// returns false.
        	return false;
        }
    	
    	// Save
    	pref.putBoolean("enabled", prefs.isPluginEnabled());
    	pref.put("rootwebappdir", prefs.getRootWebAppDir());
    	pref.put("rootxml", prefs.getRootXml());
    	try {
			// The preferences are persisted before the nature is touched, so a failed flush
			// returns early and leaves the nature as it was.
			pref.flush();
		} catch (BackingStoreException e) {
			return false;
		}

    	// Change the status of the nature in the workspace (i.e. in this project)
		try {
			// Enabling ignores whether the nature was newly added, while disabling returns
			// removeProjectNature's result, which is false when the nature was already absent even
			// though the preferences were saved.
			if (prefs.pluginEnabled) {
				PluginUtils.addProjectNature(project, "org.ow2.opensuit.nature", new NullProgressMonitor());
			} else {
				return PluginUtils.removeProjectNature(project, "org.ow2.opensuit.nature", new NullProgressMonitor());
			}
		} catch (CoreException e) {
			return false;
		}
		// We have saved the settings
    	return true;
    }

    /**
     * Used to add nature to a project.
     * @param project
     * @param natureId
     * @param monitor
     * @throws CoreException
     */
    public static boolean addProjectNature(IProject project, String natureId, final IProgressMonitor monitor) throws CoreException {

    	// Cancellation is checked once, before any change, and aborts with
    	// OperationCanceledException.
    	if (monitor != null && monitor.isCanceled()){
    		throw new OperationCanceledException();
		}


    	// Check if we already have the nature
    	if (!project.hasNature(natureId)){

    		IProjectDescription description = project.getDescription();
    		String[] prevNatures = description.getNatureIds();
    		// The new id goes after the existing natures, e.g. [java] becomes [java,
    		// org.ow2.opensuit.nature]; the description only takes effect once set back on the
    		// project.
    		String[] newNatures = new String[prevNatures.length + 1];
    		System.arraycopy(prevNatures, 0, newNatures, 0, prevNatures.length);
    		newNatures[prevNatures.length] = natureId;
    		description.setNatureIds(newNatures);

    		project.setDescription(description, monitor);
    		// True only when the nature was added; if it was already present the monitor gets one
    		// unit of work and false is returned.
    		return true;

    	} else {

    		if (monitor != null) {
    			monitor.worked(1);
    		}
    	}

    	// The nature was already there
    	return false;
    }

    /**
     * Used to remove nature from a project.
     * @param project
     * @param natureId
     * @param monitor
     * @throws CoreException
     */
    public static boolean removeProjectNature(IProject project, String natureId, NullProgressMonitor monitor) throws CoreException {

    	if (monitor != null && monitor.isCanceled()) {
    		throw new OperationCanceledException();
    	}

    	if (project.hasNature(natureId)){
    		IProjectDescription description = project.getDescription();
    		String[] natures = description.getNatureIds();
    		// The copy is one shorter and keeps the other natures in order, e.g. [java,
    		// org.ow2.opensuit.nature] becomes [java].
    		String[] newNatures = new String[natures.length - 1];

    		int j = 0;
    		for (int i = 0; i < natures.length; i++) {
    			if (!natures[i].equals(natureId)){
    				newNatures[j++] = natures[i];
    			}
    		}
    		description.setNatureIds(newNatures);
    		project.setDescription(description, monitor);
    		return true;

    	} else {
    		if (monitor != null) {
				monitor.worked(1);
			}     		
    	}

    	// The nature was not there
    	return false;
    }
    
	public final static class OpenSuitPrefs {
	    
        private boolean pluginEnabled = false;
		private String rootXml;
	    private String rootWebAppDir;
	    
		/**
		 * @return the rootWebAppDir
		 */
		public String getRootWebAppDir() {
			return rootWebAppDir;
		}
		/**
		 * @param rootWebAppDir the rootWebAppDir to set
		 */
		public void setRootWebAppDir(String rootWebAppDir) {
			this.rootWebAppDir = rootWebAppDir;
		}
		/**
		 * @return the rootXml
		 */
		public String getRootXml() {
			return rootXml;
		}
		/**
		 * @param pluginEnabled the pluginEnabled to set
		 */
		public void setPluginEnabled(boolean pluginEnabled) {
			this.pluginEnabled = pluginEnabled;
		}
		/**
		 * @param rootXml the rootXml to set
		 */
		public void setRootXml(String rootXml) {
			this.rootXml = rootXml;
		}
		/**
		 * @return the pluginEnabled
		 */
		public boolean isPluginEnabled() {
			return pluginEnabled;
		}
		
		@Override
		public boolean equals(Object obj) {
			
			if (obj == null) {
				return false;
			}

			if (!(obj instanceof OpenSuitPrefs)) {
				return false;
			} 
			
			OpenSuitPrefs pf = (OpenSuitPrefs) obj;
			if (pluginEnabled != pf.pluginEnabled) {
				return false;
			}
			
			// safeEquals lets two null strings match, as in a fresh OpenSuitPrefs, while null and
			// an empty string stay different.
			if (!PluginUtils.safeEquals(rootWebAppDir, pf.rootWebAppDir)) {
				return false;
			}
			
			if (!PluginUtils.safeEquals(rootXml, pf.rootXml))  {
				return false;
			} 
			
			return true;
		}
		
		
		@Override
		public String toString() {
			return new StringBuilder("OpenSuitConfig: ")
			.append(this.pluginEnabled ? "enabled" : "disabled")
			.append(" [").append(this.rootWebAppDir)
			.append("] [").append(this.rootXml).append("]").toString();
		}
	}

	/**
	 * Two nulls are equal, a null and a non-null are not, otherwise the first object's equals
	 * decides.
	 */
	private static boolean safeEquals(Object o1, Object o2) {
		if (o1 == null) {
			if (o2 == null) {
				return true;
			} 
			return false;
		} 
		return o1.equals(o2);
	}

	public static IJavaProject getJavaProject(IProject project) {
		IJavaProject javaProject = null;
		// Null results come from an inaccessible project, a project without the Java nature, or a
		// failure reading its natures; otherwise the Java nature object is cast to IJavaProject.
		if (project.isAccessible()) {
			try {
				if (!project.hasNature(JavaCore.NATURE_ID)) {
					return null;
				}
				javaProject = (IJavaProject) project.getNature(JavaCore.NATURE_ID);
			} catch (CoreException e) {
				return null;
			}
		}
		return javaProject;
	}

	public static URLClassLoader getProjectClassLoader(
			IJavaProject project, 
			boolean useParentClassLoader)
					throws CoreException,
					MalformedURLException {
		// Resolves the project's default runtime classpath to file-system paths, each turned into
		// a file URL in classpath order.
		String[] classPathEntries = 
				JavaRuntime.computeDefaultRuntimeClassPath(project);
		ArrayList urlList = new ArrayList();
		for (int i = 0; i < classPathEntries.length; i++) {
			String entry = classPathEntries[i];
			IPath path = new Path(entry);
			URL url = path.toFile().toURL();
			urlList.add(url);
		}
		// With useParentClassLoader the plug-in's own loader becomes the parent and is asked first
		// for each class; otherwise the default system loader is the parent.
		URL[] urls = (URL[]) urlList.toArray(new URL[urlList.size()]);

		// Create classloader for future use, optionally with the plugin
		// class loader as parent.
		URLClassLoader classLoader = 
				useParentClassLoader ? 
						new URLClassLoader(urls, PluginUtils.class.getClassLoader()) : 
							new URLClassLoader(urls);
		return classLoader;
	}

	/**
	 * Retrieve the {@link IFile} instance associated with the given
	 * file.
	 *
	 * @param file The file
	 * @return The IFile or null
	 */
	public static IFile getWorkspaceFile( final File file )
	{
		// Finds the workspace file whose location matches this absolute path; files outside every
		// project give null.
		final IPath path = new Path( file.getAbsolutePath() );
		return ResourcesPlugin
				.getWorkspace().getRoot().getFileForLocation( path );
	}

	/**
	 * Retrieve the {@link IFile} instance associated with the given
	 * file, relative to the project.
	 *
	 * @param file The file
	 * @return The IFile
	 */
	public static IFile getProjectFile( IProject project, File file)
	{         
		// Get the project location
		final IPath projectLoc = project.getLocation();
		// Both sides are absolute so the parent walk in getRelativePath compares like with like.
		File projectDir = projectLoc.toFile().getAbsoluteFile();
		return project.getFile(PluginUtils.getRelativePath(projectDir, file.getAbsoluteFile()));
	}

	private static String getRelativePath(File root, File file) {
		// Walks up from the file until a parent equals root, e.g. root /ws/proj and file
		// /ws/proj/src/a.xml: the parent /ws/proj/src isn't root, so the method recurses on it,
		// gets src, and returns src/a.xml.
		File parent = file.getParentFile();
		if (parent == null) {
			return null;
		}
		if (parent.equals(root)) {
			return file.getName();
		}
		return getRelativePath(root, parent) + "/" + file.getName();
	}

	public static File getFile(IFile file) {
		return file.getLocation().toFile();
	}
}
