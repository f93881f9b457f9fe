/*
 * Runs each of the three new-file wizards on a web folder selected in a fresh Java project, then
 * checks the file each one creates and opens. Each expected name is that wizard's proposed base
 * name plus its extension.
 */
package org.ow2.opensuit.plugin.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;
import org.ow2.opensuit.plugin.utils.FileUtil;

/**
 * Job: File > New > Other > Open SUIT > New Open SUIT Application, Frame and Page.
 */
public class NewWizardsTest {

	@Test
	public void eachWizardCreatesItsFileForTheVersionAndOpensIt() throws Exception {
		IWorkbench workbench = PlatformUI.getWorkbench();
		assertEquals("Open SUIT", workbench.getNewWizardRegistry().findCategory("org.ow2.opensuit.plugin.wizards").getLabel());
		IFolder folder = TestUtils.javaProject("wizards").getProject().getFolder("web");
		folder.create(true, true, null);
		String[][] wizards = { { "NewAppWizard", "NewApp.app.xml" }, { "NewFrameWizard", "NewFrame.xml" }, { "NewPageWizard", "NewPage.page.xml" } };
		for (String[] wizard : wizards) {
			INewWizard newWizard = (INewWizard) workbench.getNewWizardRegistry().findWizard("org.ow2.opensuit.plugin.wizards." + wizard[0]).createWizard();
			newWizard.init(workbench, new StructuredSelection(folder));
			WizardDialog dialog = new WizardDialog(workbench.getActiveWorkbenchWindow().getShell(), newWizard);
			// create builds the page controls, including the version combo whose text
			// performFinish reads. Without it the combo would not exist.
			dialog.create();
			assertTrue(newWizard.performFinish());
			dialog.close();

			IFile file = folder.getFile(wizard[1]);
			String content = FileUtil.read(file.getContents());
			// The text must hold the selected version with no placeholder left, and the new file
			// must be the active editor's input.
			assertTrue(content, content.contains("version=\"1.0\""));
			assertFalse(content.contains("__VERSION__"));
			assertEquals(file, workbench.getActiveWorkbenchWindow().getActivePage().getActiveEditor().getEditorInput().getAdapter(IFile.class));
		}
	}
}
