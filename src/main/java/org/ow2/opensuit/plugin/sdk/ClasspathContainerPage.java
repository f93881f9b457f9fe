/*
 * Lets the user pick one Open SUIT version, found as a subdirectory of the plug-in's lib folder,
 * and turns that choice into a classpath container entry whose path is the container id followed
 * by the version. initialize stores the project, setSelection reads the version from an existing
 * entry, and createControl preselects it, so preselection only works when they run in that order.
 * The combo's selection listener refreshes the location labels and rebuilds containerEntry, which
 * getSelection returns.
 */
package org.ow2.opensuit.plugin.sdk;

import java.io.File;
import java.util.Collection;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.ui.wizards.IClasspathContainerPage;
import org.eclipse.jdt.ui.wizards.IClasspathContainerPageExtension;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.ow2.opensuit.plugin.Activator;

public class ClasspathContainerPage extends WizardPage implements IClasspathContainerPage, IClasspathContainerPageExtension {


	/**
	 * Version read from an existing entry by setSelection; null makes the combo fall back to its
	 * first item.
	 */
	private String selectedVersion;

	/**
	 * Returned by getSelection; replaced by the combo listener each time a version with a known
	 * directory is chosen.
	 */
	private IClasspathEntry containerEntry;

	private IJavaProject project;

	public ClasspathContainerPage() {
		super("Open SUIT Page", "Open SUIT SDK", Activator.getImageDescriptor("icons/wizban/addlibrary_wiz.png"));
	}

	public boolean finish() {
		return true;
	}

	public IClasspathEntry getSelection() {
		return containerEntry;
	}

	public void setSelection(IClasspathEntry containerEntry) {
		this.containerEntry = containerEntry;
		// Without a project from initialize the container can't be looked up, so only the entry is
		// kept and no version is preselected.
		if (project != null && containerEntry != null) {
			try {
				IClasspathContainer container = JavaCore.getClasspathContainer(this.containerEntry.getPath(), project);
				// Falls back to the entry's own path when no container is resolved; a path like
				// org.ow2.opensuit.sdk.container/2.1 has two segments and yields 2.1, while other
				// segment counts leave selectedVersion unchanged.
				IPath path = container == null ? this.containerEntry.getPath() : container.getPath();
				if (path.segmentCount() == 2) {
					selectedVersion = path.segment(1);
				}
			} catch (JavaModelException e) {
				e.printStackTrace();
			}
		}
	}

	public void createControl(Composite parent) {
		setTitle("Open SUIT SDK");
		setDescription("Select the Open SUIT version to use in this project.");

		Composite container = new Composite(parent, SWT.NONE);

		// Setup layout
		container.setLayout(new GridLayout(2, false));
		container.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL | GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_VERTICAL));

		setControl(container);
		// Create the controls	  

		// Select the version
		final Label openSuitVersionLabel = new Label(container, SWT.NONE);
		openSuitVersionLabel.setText("Open SUIT version:");
		final Combo versionCombo = new Combo(container, SWT.READ_ONLY | SWT.DROP_DOWN | SWT.BORDER);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		versionCombo.setLayoutData(gridData);
		final Map<String, File> openSuitVersionToDirectory = OpenSuitLibraries.getLibraries();
		Collection<String> versions = openSuitVersionToDirectory.keySet();
		versionCombo.setItems(versions.toArray(new String[versions.size()]));
		// Index 0 is used when nothing was preselected or the preselected version is no longer
		// among the library directories.
		int index = 0;
		if (selectedVersion != null) {
			index = versionCombo.indexOf(selectedVersion);
			if (index == -1) {
				index = 0;
			}
		}
		// On an empty combo this selects nothing, so the listener fired below returns early and
		// containerEntry keeps what setSelection stored.
		versionCombo.select(index);

		// Current lib location
		final Label currentLocationCaption = new Label(container, SWT.NONE);
		currentLocationCaption.setText("Current location:");
		final Label currentLocationLabel = new Label(container, SWT.NONE);

		// Sources location
		final Label sourceLocationCaption = new Label(container, SWT.NONE);
		sourceLocationCaption.setText("Source location:");
		final Label sourceLocationLabel = new Label(container, SWT.NONE);


		versionCombo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				int index = versionCombo.getSelectionIndex();
				if (index == -1) {
					return;
				}
				String version = versionCombo.getItem(index);
				File directory = openSuitVersionToDirectory.get(version);
				if (directory != null) {
					IPath path = new Path(directory.getAbsolutePath());
					// Shows the lib and sources subfolders of the chosen version; the relayout
					// lets the labels resize to the new text.
					currentLocationLabel.setText(path.append("lib").toString());
					sourceLocationLabel.setText(path.append("sources").toString());
					sourceLocationLabel.getParent().layout();

					path = new Path(OpenSuitClasspathContainer.CONTAINER_ID).append(version);
					containerEntry = JavaCore.newContainerEntry(path, true);

				} else {
					Activator.info("No matching version was found in the combo.");
				}
			}

			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		});
		// Fires the listener once for the initial selection so the labels and containerEntry match
		// the preselected version before any user action.
		versionCombo.notifyListeners(SWT.Selection, new Event());
	}

	public void initialize(IJavaProject project, IClasspathEntry[] currentEntries) {
		this.project = project;
	}		
}
