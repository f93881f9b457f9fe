/*
 * Checks that the Open SUIT SDK classpath container resolves a version to the jar and source jar
 * on disk, and that its build-path page yields the container path for that version.
 */
package org.ow2.opensuit.plugin.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.SWT;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;
import org.ow2.opensuit.plugin.sdk.ClasspathContainerPage;

/**
 * Job: Build Path > Add Library > Open SUIT SDK.
 */
public class SdkLibraryTest {

	private static final IPath CONTAINER = new Path("org.ow2.opensuit.sdk.container/1.0");

	@Test
	public void containerResolvesToTheShippedJarWithItsSources() throws Exception {
		IJavaProject project = TestUtils.javaProject("sdk", JavaCore.newContainerEntry(CONTAINER));
		// The path's last segment is the version. It must resolve to a single existing
		// opensuit-core.jar with its sources jar attached.
		IClasspathContainer container = JavaCore.getClasspathContainer(CONTAINER, project);
		assertEquals("Open SUIT SDK [1.0]", container.getDescription());
		IClasspathEntry[] entries = container.getClasspathEntries();
		assertEquals(1, entries.length);
		assertEquals("opensuit-core.jar", entries[0].getPath().lastSegment());
		assertTrue(entries[0].getPath().toFile().isFile());
		assertEquals("opensuit-core-sources.jar", entries[0].getSourceAttachmentPath().lastSegment());
		assertTrue(entries[0].getSourceAttachmentPath().toFile().isFile());

		// An unknown version must still get a container, with no entries rather than null, since
		// its entries are read directly.
		IPath unknown = new Path("org.ow2.opensuit.sdk.container/0.0");
		IJavaProject other = TestUtils.javaProject("sdk-unknown", JavaCore.newContainerEntry(unknown));
		assertEquals(0, JavaCore.getClasspathContainer(unknown, other).getClasspathEntries().length);
	}

	@Test
	public void pageGivesTheEntryOfTheSelectedVersion() throws Exception {
		ClasspathContainerPage page = new ClasspathContainerPage();
		page.initialize(TestUtils.javaProject("sdk-page"), new IClasspathEntry[0]);
		// A null selection starts the page with no entry. createControl must come before finish,
		// which is then expected to pick version 1.0.
		page.setSelection(null);
		Composite parent = new Composite(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), SWT.NONE);
		page.createControl(parent);
		assertTrue(page.finish());
		assertEquals(CONTAINER, page.getSelection().getPath());
		parent.dispose();
	}
}
