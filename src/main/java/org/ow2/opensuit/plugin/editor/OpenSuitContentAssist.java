/*
 * Offers completions for attribute values and text in XML files by delegating to a validator class
 * loaded from the edited project's own classpath. computeCompletionProposals finds the DOM node
 * under the cursor: either an attribute value whose quotes enclose the cursor, or a text node. It
 * passes that node's unquoted text and start offset to getProposals. getProposals lazily builds
 * and caches a project class loader, the web root folder and the root XML file from the project
 * preferences. It then, through reflection, instantiates the validator with the open document
 * registered, asks it for a content-assist object for the node, and converts that object's
 * proposals into JFace CompletionProposals shifted to document positions. The cached fields are
 * filled on first use and never reset within this class.
 */
package org.ow2.opensuit.plugin.editor;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.CompletionProposal;
import org.eclipse.jface.text.contentassist.ContextInformation;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.eclipse.swt.graphics.Image;
import org.eclipse.wst.sse.core.StructuredModelManager;
import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;
import org.eclipse.wst.sse.core.internal.provisional.IndexedRegion;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMAttr;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMElement;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMNode;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMText;
import org.ow2.opensuit.plugin.Activator;
import org.ow2.opensuit.plugin.utils.PluginUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class OpenSuitContentAssist implements IContentAssistProcessor {

	/**
	 * Built once per instance from the project classpath and reused for every later request.
	 */
	private URLClassLoader projectClassLoader;
	private IFolder webRootDir;
	private IFile rootXml;

	@Override
	public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer, int offset) {
		// The read lock is released in finally on every return path, including the early null
		// returns.
		IStructuredModel model = StructuredModelManager.getModelManager().getExistingModelForRead(viewer.getDocument());
		try {
			// A null return here and below means no proposals.
			if ( model.getBaseLocation() == null ) {
				Activator.error("No base location for file.");
				return null;
			}
			final IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
			// The model's base location is resolved as a workspace-relative path.
			final IPath filePath = new Path(model.getBaseLocation());
			if ( filePath.segmentCount() == 0 ) {
				Activator.error("Could not retreive file.");
				return null;
			}
			final IFile file = root.getFile(filePath);

			IndexedRegion region = model.getIndexedRegion(offset);
	        if (region == null) {
	            region = model.getIndexedRegion(offset - 1);
	        }
	        // A null region, or one that is not a DOM node, falls through to null.
	        if ( region instanceof IDOMNode ) {
	        	IDOMNode node = (IDOMNode) region;
	        	if ( node instanceof IDOMElement ) {
	        		final IDOMElement elt = (IDOMElement) node;
	        		NamedNodeMap attributes =  elt.getAttributes();
	        		// An element region spans its whole start tag, so each attribute is checked
	        		// for whether the cursor lies in its value.
	        		for (int i=0; i<attributes.getLength(); i++) {
	        			final Attr attributeNode = (Attr) attributes.item(i);
	        			if ( attributeNode instanceof IDOMAttr ) {
	        				final IDOMAttr attr = (IDOMAttr) attributeNode;
	        				// Strict bounds: the cursor must lie after the opening quote and before
	        				// the attribute end; an attribute with no value is skipped. The value
	        				// region text is assumed to start and end with a quote character.
	        				if ( !attr.hasNameOnly() && offset>attr.getValueRegionStartOffset() && offset<attr.getEndOffset() ) {
	        					// Bingo, if attribute has a value, let's perform completion on this value
	        					String text = attr.getValueRegionText();
	        					// Remove quotes
	        					text = text.substring(1,text.length()-1);
	        					// The +1 skips the opening quote; e.g. a value region `"abc"` at
	        					// 100 with the cursor at 102 gives text "abc", start 101, and a
	        					// relative offset of 1.
	        					return getProposals(file, offset, attr, text, attr.getValueRegionStartOffset()+1);
	        				}
	        			}
	        		}
	        		// Cursor in a tag but in no attribute value: no proposals.
	        		return null;
	        	} else if ( node instanceof IDOMAttr ) {
					final IDOMAttr attr = (IDOMAttr) node;
					if ( !attr.hasNameOnly() && offset>attr.getValueRegionStartOffset() && offset<attr.getEndOffset() ) {
						// Bingo, if attribute has a value, let's perform completion on this value
						String text = attr.getValueRegionText();
						// Remove quotes
						text = text.substring(1,text.length()-1);
						return getProposals(file, offset, attr, text, attr.getValueRegionStartOffset()+1);
					}
	        	} else if ( node instanceof IDOMText ) {
	        		IDOMText text = (IDOMText) node;
					// A text node is passed whole, with its own start offset as the base.
					return getProposals(file, offset, text, text.getNodeValue(), text.getStartOffset());
	        	}
	        }
			return null;
		} finally {
			model.releaseFromRead();
		}
	}
	
	@Override
	public IContextInformation[] computeContextInformation(final ITextViewer viewer, final int offset) {
		// Returns one fixed ContextInformation with literal strings, regardless of the cursor.
		return new IContextInformation[] { new ContextInformation("display string", "information") };
	}
	
	@Override
	public char[] getCompletionProposalAutoActivationCharacters() {
		return null;
	}
	
	@Override
	public char[] getContextInformationAutoActivationCharacters() {
		return null;
	}
	
	@Override
	public IContextInformationValidator getContextInformationValidator() {
		return null;
	}
	
	@Override
	public String getErrorMessage() {
		return null;
	}
	
	private ICompletionProposal[] getProposals(IFile xmlFile, int absoluteOffset, Node node, String text, int textStartOffset) {
		try {
			final IProject proj = xmlFile.getProject();
			// If the classpath cannot be resolved, null is returned and the loader stays unset, so
			// the next request retries.
			if ( projectClassLoader == null ) {
				final IJavaProject jProj = PluginUtils.getJavaProject(proj);
				try {
					projectClassLoader = PluginUtils.getProjectClassLoader(jProj, false);
				} catch (MalformedURLException e) {
					Activator.error("Error while validating project "+proj.getName()+": could not retreive classpath.", e);
					return null;
				}
			}
			// webRootDir and rootXml are set together; when the plugin is disabled the method
			// returns before setting them, so the preference check repeats on every request.
			if ( webRootDir == null ) {
				final PluginUtils.OpenSuitPrefs prefs = PluginUtils.loadPrefs(proj);
				if ( !prefs.isPluginEnabled() ) {
					Activator.error("Open SUIT plugin not enabled.");
					return null;
				}
				// Backslashes are normalised and a leading slash dropped so the path is
				// project-relative; e.g. "\WebContent" becomes "WebContent".
				String webRootDirStr = prefs.getRootWebAppDir().replace('\\', '/');
				if ( webRootDirStr.startsWith("/") ) {
					webRootDirStr = webRootDirStr.substring(1);
				}
				webRootDir = proj.getFolder(webRootDirStr);
				String rootXmlStr = prefs.getRootXml().replace('\\', '/');
				if ( rootXmlStr.startsWith("/") ) {
					rootXmlStr = rootXmlStr.substring(1);
				}
				rootXml = proj.getFile(rootXmlStr);
			}
			try {
				// Loaded and initialised through the project loader, so the validator and the
				// classes it uses come from the project's classpath.
				final Class validatorClass = Class.forName("org.ow2.opensuit.core.impl.tools.Validator", true, projectClassLoader);
				final Method instantiate = validatorClass.getMethod("instantiate", URL.class, File.class, ClassLoader.class, Map.class);
				Map<String,Document> parsedFiles = new HashMap<String, Document>();
				// Maps the edited file's URL string to the DOM owning the node, so the validator
				// can look up the open file by its URL.
				parsedFiles.put(xmlFile.getLocationURI().toURL().toExternalForm(), node.getOwnerDocument());
				final Object doc = instantiate.invoke(null, rootXml.getLocationURI().toURL(), webRootDir.getLocation().toFile(), projectClassLoader, parsedFiles);
				final Method getContentAssistMethod = doc.getClass().getMethod("getContentAssist", URL.class, Node.class);
				final Object contentAssist = getContentAssistMethod.invoke(doc, xmlFile.getLocationURI().toURL(), node);
				if ( contentAssist == null ) {
					return null;
				}
				final Method getProposalsMethod = contentAssist.getClass().getMethod("getProposals", String.class, int.class);
				// The cursor is passed relative to the start of text, matching the relative
				// offsets the proposals return.
				final Object proposals = getProposalsMethod.invoke(contentAssist, text, absoluteOffset-textStartOffset);
				if ( proposals == null ) {
					return null;
				}
				// A null or empty proposal array gives null rather than an empty result.
				final int len = Array.getLength(proposals);
				if ( len == 0 ) {
					return null;
				}
				// Accessors are looked up on the first element's class and reused for every
				// element.
				final Class proposalClass = Array.get(proposals, 0).getClass();
				final Method getDisplayStringMethod = proposalClass.getMethod("getDisplayString");
				final Method getReplacementStringMethod = proposalClass.getMethod("getReplacementString");
				final Method getReplacementOffsetMethod = proposalClass.getMethod("getReplacementOffset");
				final Method getReplacementLengthMethod = proposalClass.getMethod("getReplacementLength");
				final Method getCursorPositionMethod = proposalClass.getMethod("getCursorPosition");
				final Method getAdditionalnfoMethod = proposalClass.getMethod("getAdditionalnfo");
				final ICompletionProposal[] ret = new ICompletionProposal[len];
				for (int i=0; i<len; i++) {
					final Object p = Array.get(proposals, i); 
					String replText = (String) getReplacementStringMethod.invoke(p);
					int replOffset = (Integer) getReplacementOffsetMethod.invoke(p) ;
					int replLen = (Integer) getReplacementLengthMethod.invoke(p);
					int cursorPos = (Integer) getCursorPositionMethod.invoke(p);
					// Check replacement offset and length
					if ( replOffset < 0 ) {
						replOffset = 0;
					} else if ( replOffset > text.length() ) {
						replOffset = text.length();
					}
					if ( replLen < 0 ) {
						replLen = 0;
					} else if ( replOffset+replLen > text.length() ) {
						replLen = text.length()-replOffset;
					}
					Image image = null;
					String displayString = (String) getDisplayStringMethod.invoke(p);
					IContextInformation ctxinfo = null;
					String addInfo = (String) getAdditionalnfoMethod.invoke(p);
					// note: replacement offset is relative to the text, so we need to shift it by the text start offset
					ret[i] = new CompletionProposal(replText, replOffset+textStartOffset, replLen, cursorPos, image, displayString, ctxinfo, addInfo);
				}
				return ret;
			} catch ( InvocationTargetException e ) {
				// Unwraps the reflective wrapper so the outer handler logs the validator's own
				// exception.
				throw e.getTargetException();
			}
		} catch ( Throwable e ) {
			// Any failure, including missing methods or bad casts during reflection, is logged and
			// yields no proposals.
			Activator.error("Error while retrieving completion proposals from Open SUIT.", e);
			return null;
		}
	}

}
