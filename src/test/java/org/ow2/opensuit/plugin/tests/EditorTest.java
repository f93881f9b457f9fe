/*
 * Runs the editor's content assist at chosen cursor spots, through the same configuration and
 * partition processor the editor uses, and compares proposals by display string, so order and
 * count matter. The project is created once for the class and keeps its files, so each test writes
 * its files under its own names. Its root XML defines homeFrame, homePage and menu.
 */
package org.ow2.opensuit.plugin.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.AbstractTextEditor;
import org.eclipse.wst.sse.core.StructuredModelManager;
import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;
import org.eclipse.wst.sse.ui.StructuredTextEditor;
import org.junit.BeforeClass;
import org.junit.Test;
import org.ow2.opensuit.plugin.editor.OpenSuitXmlEditorConfiguration;
import org.ow2.opensuit.plugin.utils.PluginUtils;

/**
 * Jobs: the Open SUIT XML editor's content assist, and its merged, ordered proposals. Files open
 * in the Open SUIT XML editor of a project with Open SUIT enabled and the SDK on its build path.
 */
public class EditorTest {

	private static IProject project;

	/**
	 * The container path's last segment picks SDK version 1.0, and the preferences point the
	 * plug-in at the web folder and at root.xml.
	 */
	@BeforeClass
	public static void createProject() throws Exception {
		project = TestUtils.javaProject("editor", JavaCore.newContainerEntry(new Path("org.ow2.opensuit.sdk.container/1.0"))).getProject();
		TestUtils.file(project, "web/root.xml",
				"<application>\n  <frame id=\"homeFrame\"/>\n  <page id=\"homePage\"/>\n  <menu id=\"menu\"/>\n</application>\n");
		PluginUtils.OpenSuitPrefs prefs = new PluginUtils.OpenSuitPrefs();
		prefs.setPluginEnabled(true);
		prefs.setRootWebAppDir("web");
		prefs.setRootXml("web/root.xml");
		PluginUtils.savePrefs(project, prefs);
	}

	@Test
	public void attributeValueGetsTheIdsOfTheRootXml() throws Exception {
		StructuredTextEditor editor = open("web/home.page.xml", "<page>\n  <link target=\"hoXX\"/>\n</page>\n");
		// The shift of 3 puts the cursor after "ho" and before "XX". Of the three root ids, only
		// homeFrame and homePage start with "ho".
		List<ICompletionProposal> proposals = proposals(editor, "\"hoXX", 3);
		assertEquals("[homeFrame, homePage]", names(proposals).toString());

		// Applying the proposal must replace the whole word hoXX, including the characters after
		// the cursor.
		proposals.get(1).apply(editor.getTextViewer().getDocument());
		assertTrue(editor.getTextViewer().getDocument().get().contains("<link target=\"homePage\"/>"));
	}

	@Test
	public void namesUsedInTheDocumentAreMergedOnceEachAndOrdered() throws Exception {
		// Another file is opened first. "other" must then not be proposed below, and the returned
		// editor must be the new one.
		open("web/other.xml", "<other/>\n");
		StructuredTextEditor editor = open("web/names.xml",
				"<app>\n  <frame name=\"a\" title=\"t\"/>\n  <frame name=\"b\" ti />\n  <frame title=\"a n\"/>\n  <frame title=\"a'n\"/>\n  <link/>\n  <fr\n</app>\n");
		assertEquals("names.xml", editor.getEditorInput().getName());

		// The document has four frame elements, yet frame must be proposed only once, sorted after
		// fr, and with no extra info.
		List<ICompletionProposal> tag = proposals(editor, "<fr\n", 3);
		assertEquals("[fr, frame]", names(tag).toString());
		assertNull(tag.get(1).getAdditionalProposalInfo());

		List<ICompletionProposal> attribute = proposals(editor, " ti /", 3);
		assertTrue(names(attribute).contains("title"));
		assertTrue(attribute.size() > 1);
		// The cursor follows a space or an apostrophe inside a title value. The "n" there must not
		// count as a typed attribute name, or name would be proposed.
		assertFalse(names(proposals(editor, "a n\"", 3)).contains("name"));
		assertFalse(names(proposals(editor, "a'n\"", 3)).contains("name"));

		// The 9 characters put the cursor in the indentation before "<fr", after a complete
		// element. indexOf returns -1 for a missing name, so homeFrame must be present and must
		// come after fr. The last two proposals carry info starting with an escaped "<?" and "<!".
		List<ICompletionProposal> afterElement = proposals(editor, "<link/>\n ", 9);
		List<String> names = names(afterElement);
		assertEquals(names.size(), new HashSet<String>(names).size());
		for (String own : new String[] { "fr", "frame", "link" }) {
			assertNull(afterElement.get(names.indexOf(own)).getAdditionalProposalInfo());
		}
		assertTrue(names.indexOf("fr") < names.indexOf("homeFrame"));
		int last = afterElement.size() - 1;
		assertTrue(afterElement.get(last - 1).getAdditionalProposalInfo().startsWith("&lt;?"));
		assertTrue(afterElement.get(last).getAdditionalProposalInfo().startsWith("&lt;!"));

		assertFalse(proposals(editor, "</app>\n", 7).isEmpty());
	}

	private static StructuredTextEditor open(String path, String content) throws Exception {
		IFile file = TestUtils.file(project, path, content);
		return (StructuredTextEditor) IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), file,
				"org.ow2.opensuit.plugin.editor");
	}

	/**
	 * Content assist as the editor runs it, at the given distance from the start of the text's last
	 * occurrence in the document. It must leave the document's model with as many readers as before.
	 */
	private static List<ICompletionProposal> proposals(StructuredTextEditor editor, String text, int shift) throws Exception {
		// getSourceViewerConfiguration is not public, hence the reflective call.
		Method method = AbstractTextEditor.class.getDeclaredMethod("getSourceViewerConfiguration");
		method.setAccessible(true);
		SourceViewerConfiguration configuration = (SourceViewerConfiguration) method.invoke(editor);
		assertTrue(configuration instanceof OpenSuitXmlEditorConfiguration);
		int offset = editor.getTextViewer().getDocument().get().lastIndexOf(text) + shift;
		String partition = TextUtilities.getContentType(editor.getTextViewer().getDocument(),
				configuration.getConfiguredDocumentPartitioning(editor.getTextViewer()), offset, false);
		IContentAssistProcessor processor = configuration.getContentAssistant(editor.getTextViewer()).getContentAssistProcessor(partition);
		// Getting the model for read adds one reader. An unchanged count after assist means the
		// processors release every model they take for read, and releaseFromRead then drops this
		// helper's own reference.
		IStructuredModel model = StructuredModelManager.getModelManager().getExistingModelForRead(editor.getTextViewer().getDocument());
		int readers = model.getReferenceCountForRead();
		ICompletionProposal[] proposals = processor.computeCompletionProposals(editor.getTextViewer(), offset);
		assertEquals(readers, model.getReferenceCountForRead());
		model.releaseFromRead();
		return proposals == null ? new ArrayList<ICompletionProposal>() : Arrays.asList(proposals);
	}

	private static List<String> names(List<ICompletionProposal> proposals) {
		List<String> names = new ArrayList<String>();
		for (ICompletionProposal proposal : proposals) {
			names.add(proposal.getDisplayString());
		}
		return names;
	}
}
