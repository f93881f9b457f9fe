package org.ow2.opensuit.plugin.wizards;

import java.io.InputStream;
import java.util.Collection;

import org.eclipse.core.resources.IFile;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.dialogs.WizardNewFileCreationPage;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.wizards.newresource.BasicNewResourceWizard;
import org.ow2.opensuit.plugin.Activator;
import org.ow2.opensuit.plugin.sdk.OpenSuitLibraries;

/**
 * Base of the wizards that create an Open SUIT file: the user picks a folder, a file name and one
 * of the installed Open SUIT versions; Finish creates the file from the version's template and
 * opens it in an editor.
 */
public abstract class NewElementWizard extends BasicNewResourceWizard {

	private final String title;
	private final String description;
	private final String extension;
	private final String baseName;
	private NewElementPage page;

	/**
	 * @param extension the file extension with its leading dot, for example ".app.xml"
	 * @param baseName the file name proposed to the user
	 */
	protected NewElementWizard(String title, String description, String extension, String baseName) {
		this.title = title;
		this.description = description;
		this.extension = extension;
		this.baseName = baseName;
		setWindowTitle(title);
	}

	/**
	 * Returns the content of the new file for the given Open SUIT version.
	 */
	protected abstract InputStream openContentStream(String version);

	@Override
	public void addPages() {
		page = new NewElementPage();
		addPage(page);
	}

	@Override
	public boolean performFinish() {
		IFile file = page.createNewFile();
		if (file == null) {
			return false;
		}
		selectAndReveal(file);
		try {
			IDE.openEditor(getWorkbench().getActiveWorkbenchWindow().getActivePage(), file);
		} catch (PartInitException e) {
			Activator.error("Could not open " + file.getFullPath(), e);
		}
		return true;
	}

	/**
	 * The workbench's new-file page (folder and file name) with an Open SUIT version combo.
	 */
	private class NewElementPage extends WizardNewFileCreationPage {

		private Combo versionCombo;

		NewElementPage() {
			super("NewElementPage", getSelection());
			setTitle(title);
			setDescription(description);
			setFileName(baseName);
			setFileExtension(extension.substring(1));
		}

		@Override
		protected void createAdvancedControls(Composite parent) {
			Composite composite = new Composite(parent, SWT.NONE);
			composite.setLayout(new GridLayout(2, false));
			new Label(composite, SWT.NONE).setText("Open SUIT version:");
			versionCombo = new Combo(composite, SWT.READ_ONLY | SWT.DROP_DOWN);
			Collection<String> versions = OpenSuitLibraries.getLibraries().keySet();
			versionCombo.setItems(versions.toArray(new String[versions.size()]));
			versionCombo.select(0);
			super.createAdvancedControls(parent);
		}

		@Override
		protected InputStream getInitialContents() {
			return openContentStream(versionCombo.getText());
		}
	}
}
