/*
 * Opens the Open SUIT property page of a new Java project, fills it in and presses OK, then checks
 * the saved preferences and the project nature. It repeats this to disable support: enabling adds
 * "org.ow2.opensuit.nature", and disabling removes it.
 */
package org.ow2.opensuit.plugin.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.Test;
import org.ow2.opensuit.plugin.properties.OpenSuitConfigPropertyPage;
import org.ow2.opensuit.plugin.utils.PluginUtils;

/**
 * Job: Project > Properties > Open SUIT.
 */
public class PropertyPageTest {

	private static final String PAGE_ID = "org.ow2.opensuit.plugin.properties.OpenSuitConfigPropertyPage";

	@Test
	public void okSavesTheSettingsAndTogglesTheNature() throws Exception {
		IProject project = TestUtils.javaProject("settings").getProject();

		PreferenceDialog dialog = open(project);
		OpenSuitConfigPropertyPage page = (OpenSuitConfigPropertyPage) dialog.getSelectedPage();
		enableBox(page).setSelection(true);
		// Indexes 0 and 1 follow widget creation order: the web app folder comes first and the
		// root XML second.
		texts(page).get(0).setText("web");
		texts(page).get(1).setText("web/root.xml");
		assertTrue(page.performOk());
		dialog.close();

		PluginUtils.OpenSuitPrefs prefs = PluginUtils.loadPrefs(project);
		assertTrue(prefs.isPluginEnabled());
		assertEquals("web", prefs.getRootWebAppDir());
		assertEquals("web/root.xml", prefs.getRootXml());
		assertTrue(project.hasNature("org.ow2.opensuit.nature"));

		dialog = open(project);
		// Reopening shows that the page loads the stored values back into its widgets.
		page = (OpenSuitConfigPropertyPage) dialog.getSelectedPage();
		assertTrue(enableBox(page).getSelection());
		assertEquals("web/root.xml", texts(page).get(1).getText());
		enableBox(page).setSelection(false);
		page.performOk();
		dialog.close();
		assertFalse(PluginUtils.loadPrefs(project).isPluginEnabled());
		assertFalse(project.hasNature("org.ow2.opensuit.nature"));
	}

	/**
	 * Opening without blocking lets the test drive the page and close the dialog itself. The page
	 * is the only one listed, so it is the selected page.
	 */
	private static PreferenceDialog open(IProject project) {
		PreferenceDialog dialog = PreferencesUtil.createPropertyDialogOn(
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), project, PAGE_ID, new String[] { PAGE_ID }, null);
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog;
	}

	private static Button enableBox(OpenSuitConfigPropertyPage page) {
		// The checkbox is found by its label; if none matches, the test fails.
		for (Button button : TestUtils.widgets(page.getControl(), Button.class)) {
			if (button.getText().equals("Enable Open SUIT support")) {
				return button;
			}
		}
		throw new AssertionError("no enable box");
	}

	private static List<Text> texts(OpenSuitConfigPropertyPage page) {
		return TestUtils.widgets(page.getControl(), Text.class);
	}
}
