package org.ow2.opensuit.plugin.sdk;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IClasspathEntry;

/**
 * An {@link IClasspathContainer} is used to store a set of {@link IClasspathEntry}.
 */
public class OpenSuitClasspathContainer implements IClasspathContainer {

    public static final String CONTAINER_ID = "org.ow2.opensuit.sdk.container";

    private final IClasspathEntry[] entries;

    private final IPath path;

    /**
     * Make a new Open SUIT SDK classpath container.
     */
    public OpenSuitClasspathContainer(final IPath path, final IClasspathEntry[] entries) {
	this.path = path;
	this.entries = entries;
    }

    /* (non-Javadoc)
     * @see org.eclipse.jdt.core.IClasspathContainer#getClasspathEntries()
     */
    @Override
    public IClasspathEntry[] getClasspathEntries() {
        // Returns the same array given to the constructor; it is not copied.
        return this.entries;
    }

    /* (non-Javadoc)
     * @see org.eclipse.jdt.core.IClasspathContainer#getDescription()
     */
    @Override
    public String getDescription() {
	// Assumes a two-segment path; for "org.ow2.opensuit.sdk.container/1.2" this gives "Open SUIT
	// SDK [1.2]".
	return "Open SUIT SDK [" + path.segment(1) + "]";
    }

    /* (non-Javadoc)
     * @see org.eclipse.jdt.core.IClasspathContainer#getKind()
     */
    @Override
    public int getKind() {
        // Marks the entries as application libraries, not part of the JRE.
        return IClasspathContainer.K_APPLICATION;
    }

    /* (non-Javadoc)
     * @see org.eclipse.jdt.core.IClasspathContainer#getPath()
     */
    @Override
    public IPath getPath() {
        return this.path;
    }

}
