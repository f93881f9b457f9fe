package org.ow2.opensuit.plugin.sdk;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.ClasspathContainerInitializer;
import org.eclipse.jdt.core.IClasspathAttribute;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

/**
 * A 'classpath container' resolver for Open SUIT container
 * specified as a <code>IClasspathEntry</code>.  Provides a Classpath Container
 * on demand via initializing the <code>JavaCore</code> model upon initial
 * reference for an container.
 */
public class OpenSuitClasspathContainerInitializer extends
		ClasspathContainerInitializer {

	/**
	 * Status codes 1 and 2 tell the two refusals apart; both have an empty message.
	 */
	private static final IStatus NOT_SUPPORTED = 
			new Status(IStatus.ERROR, 
					"org.ow2.opensuit.plugin", 
					1, "", null);

	private static final IStatus READ_ONLY = 
			new Status(IStatus.ERROR, 
					"org.ow2.opensuit.plugin", 
					2, "", null);

	/* (non-Javadoc)
	 * @see org.eclipse.jdt.core.ClasspathContainerInitializer#initialize(org.eclipse.core.runtime.IPath, org.eclipse.jdt.core.IJavaProject)
	 */
	@Override
	public void initialize(final IPath containerPath, final IJavaProject project) throws CoreException {
		// Any other path is ignored and no container is set for it.
		if (isValidOpenSuitContainerPath(containerPath)) {
			IClasspathEntry[] entries = computeEntries(containerPath);
			IClasspathContainer container = new OpenSuitClasspathContainer(containerPath, entries);
			// Binds the container to this one project only; a progress monitor is not used.
			JavaCore.setClasspathContainer(containerPath, new IJavaProject[] { project },
					new IClasspathContainer[] { container }, null);
		}
	}

	private static boolean isValidOpenSuitContainerPath(IPath path) {
		if (path != null && path.segmentCount() == 2 && 
				OpenSuitClasspathContainer.CONTAINER_ID.equals(path.segment(0))) {
			return true;
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jdt.core.ClasspathContainerInitializer#canUpdateClasspathContainer(org.eclipse.core.runtime.IPath, org.eclipse.jdt.core.IJavaProject)
	 */
	@Override
	public boolean canUpdateClasspathContainer(final IPath containerPath, final IJavaProject project) {
		return true;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jdt.core.ClasspathContainerInitializer#getAccessRulesStatus(org.eclipse.core.runtime.IPath, org.eclipse.jdt.core.IJavaProject)
	 */
	@Override
	public IStatus getAccessRulesStatus(final IPath containerPath, final IJavaProject project) {
		// Access rules cannot be edited on these entries.
		return NOT_SUPPORTED;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jdt.core.ClasspathContainerInitializer#getSourceAttachmentStatus(org.eclipse.core.runtime.IPath, org.eclipse.jdt.core.IJavaProject)
	 */
	@Override
	public IStatus getSourceAttachmentStatus(final IPath containerPath, final IJavaProject project) {
		// Source attachments are computed from the sources directory and cannot be edited.
		return READ_ONLY;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jdt.core.ClasspathContainerInitializer#getAttributeStatus(org.eclipse.core.runtime.IPath, org.eclipse.jdt.core.IJavaProject, java.lang.String)
	 */
	@Override
	public IStatus getAttributeStatus(final IPath containerPath, final IJavaProject project, final String attributeKey) {		
		// Javadoc location is the only entry attribute the user may change.
		if (attributeKey.equals(IClasspathAttribute.JAVADOC_LOCATION_ATTRIBUTE_NAME)) {
			return Status.OK_STATUS;
		} else {
			return NOT_SUPPORTED;
		}
	}

	/*
	 * Builds a library entry for each archive in the lib directory of the
	 * version, attaching the matching sources archive when it exists.
	 */
	private IClasspathEntry[] computeEntries(final IPath containerPath) {

		// Create the entries for each .jar in the container

		// The second segment of the path refers to the version
		final String version = containerPath.segment(1);

		final Map<String, File> openSuitVersionToDirectory = OpenSuitLibraries.getLibraries();
		File directory = openSuitVersionToDirectory.get(version);
		// Archives are read from <version dir>/lib.
		if (directory != null) {
			directory = new File(directory, "lib");
		}

		List<IClasspathEntry> entries = new ArrayList<IClasspathEntry>();
		// An unknown version or a missing lib directory gives an empty container rather than an
		// error.
		if (directory == null || !directory.exists()) { 
			return entries.toArray(new IClasspathEntry[entries.size()]);
		}

		// Filter for .jar or .zip files only
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				if (name.endsWith(".jar") || name.endsWith(".zip")) {
					return true;
				} else {
					return false;
				}
			}
		};

		// Add the same for all: source root path is /
		IPath sourceRootPath = new Path("/");

		// Create all entries
		for (File jarFile : directory.listFiles(filter)) {			
			// The source path is derived from each archive's location. For /x/lib/foo.jar,
			// dropping two segments gives /x, so the candidate is /x/sources/foo-sources.jar.
			IPath entryPath = new Path(jarFile.getAbsolutePath());

			// Check if the source file exists, following the
			// <name>-sources.<ext> naming convention
			String ext = entryPath.getFileExtension();
			String srcFilename = entryPath.removeFileExtension().lastSegment() + "-sources." + ext;
			IPath sourcePath = entryPath.removeLastSegments(2).append("sources").append(srcFilename);
			if (!sourcePath.toFile().exists()) {
				// No source attachment when the matching sources archive is absent.
				sourcePath = null;
			}

			// Add new library into the CP
			IClasspathEntry entry = JavaCore.newLibraryEntry(entryPath, sourcePath, sourceRootPath, true);
			entries.add(entry); 
		}

		return entries.toArray(new IClasspathEntry[entries.size()]);
	}

}
