/*
 * Lets the workbench reuse an open editor only for an equal input that is an .xml file in an open
 * project carrying the Open SUIT nature.
 */
package org.ow2.opensuit.plugin.editor;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorMatchingStrategy;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IFileEditorInput;
import org.ow2.opensuit.plugin.Activator;

public class OpenSuitMatchingStrategy implements IEditorMatchingStrategy {

	@Override
	public boolean matches(IEditorReference editorRef, IEditorInput input) {
		System.out.println("STRATEGY> ref: "+editorRef+", input: "+input);
		if ( input instanceof IFileEditorInput ) {
			final IFile file = ((IFileEditorInput)input).getFile();
			try {
				// A CoreException from the nature check is logged and the input does not match.
				if ( file.getName().endsWith(".xml") &&
						file.getProject().isOpen() &&
						file.getProject().hasNature("org.ow2.opensuit.nature") &&
						input.equals(editorRef.getEditorInput()) ) {
					return true;
				}
			} catch (CoreException e) {
				Activator.error("Error while evaluating project nature.", e);
			}
		}
		return false;
	}

}
