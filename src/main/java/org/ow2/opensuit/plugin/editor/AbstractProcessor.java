/*
 * Supplies the shared machinery for XML content-assist processors built on a structured model. The
 * viewer entry point takes a read lock on the document's model and finds the region at the cursor.
 * It then classifies where the cursor sits before handing off to the subclass hook
 * computeCompletionProposals(Location). For an element region, computeContext scans the tag text
 * up to the cursor and fills markupName, attributeName, attributeValue and textAfterOffset. For a
 * text region, the preceding element (or its parent, when that element is complete) becomes the
 * context, with location afterElement. The fields element, document and offset are set before the
 * hook runs, and toProposals builds proposals relative to that offset.
 */
package org.ow2.opensuit.plugin.editor;

import java.util.Set;
import java.util.regex.Pattern;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.CompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.eclipse.wst.sse.core.StructuredModelManager;
import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;
import org.eclipse.wst.sse.core.internal.provisional.IndexedRegion;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public abstract class AbstractProcessor implements IContentAssistProcessor {
	
	/**
	 * Cursor position relative to markup: inside a tag name, an attribute name or an attribute
	 * value, just after an element, or anywhere else.
	 */
	protected enum Location {
		inElement,
		inAttributeName,
		inAttributeValue,
		afterElement,
		somewhereElse
	};
	
	/**
	 * Context node for proposals; in the text case this can be the parent of the element that
	 * precedes the text.
	 */
	protected Element element;
	protected String markupName;
	/**
	 * Only overwritten at the matching points of the computeContext scan, or cleared on whitespace
	 * outside any component, so otherwise these keep their last assigned values across requests.
	 */
	protected String attributeName = null;
	protected String attributeValue;
	/**
	 * Characters from the cursor up to and including the first double quote, or up to the region
	 * end if there is no quote.
	 */
	protected String textAfterOffset;
	protected IDocument document;
	protected int offset;
	
	/**
	 * The COMMENTS flag makes the literal spaces insignificant, so this reads as an anchored
	 * self-closing tag such as "<page id='p'/>"; DOUBLE_MARKUP_PATTERN below matches a whole
	 * "<a>...</a>" element.
	 */
	private final Pattern SINGLE_MARKUP_PATTERN = Pattern.compile("^< [^<>]+ />$", Pattern.DOTALL|Pattern.COMMENTS);
	private final Pattern DOUBLE_MARKUP_PATTERN = Pattern.compile("^< [^<>]+ > .* </ [^<>]+ >$", Pattern.DOTALL|Pattern.COMMENTS);
	
	/**
	 * Final so the read lock taken here is always released in the finally block, whatever the
	 * subclass does.
	 */
	public final ICompletionProposal[] computeCompletionProposals(final ITextViewer viewer, final int offset) {
		final IStructuredModel model = StructuredModelManager.getModelManager().getExistingModelForRead(viewer.getDocument());
		try {
			return computeCompletionProposals(model, offset);
		} finally {
			model.releaseFromRead();
		}
	}
	
	/**
	 * At the end of the document or at a region boundary there may be no region at offset, so the
	 * character before it is tried; with no region, or a node that is neither element nor text,
	 * the empty array is returned.
	 */
	public ICompletionProposal[] computeCompletionProposals(IStructuredModel model, int offset) {
		IndexedRegion indexedRegion = model.getIndexedRegion(offset);
		if (indexedRegion == null) {
			indexedRegion = model.getIndexedRegion(offset-1);
		}
    	ICompletionProposal[] result = new ICompletionProposal[0];
		if (indexedRegion != null) {
			// Set before computeContext runs, because it reads both document and offset.
			this.offset = offset;
			this.document = model.getStructuredDocument();
			if ( indexedRegion instanceof Element ) {
				this.element = (Element) indexedRegion;
				final Location location = computeContext(indexedRegion);
				result = computeCompletionProposals(location);
			} else if ( indexedRegion instanceof Text ) {
				// Looking for the preceding element if any
				int previousOffset = indexedRegion.getStartOffset()-1;
				// Text starting at offset 0 or 1 gets no lookup of a preceding element.
				if ( previousOffset > 0) {
					indexedRegion = model.getIndexedRegion(previousOffset);
					if ( indexedRegion != null && indexedRegion instanceof Element ) {
						try {
							// The element's source is trimmed and its line breaks turned into
							// spaces so the anchored patterns see the tag's first and last
							// characters.
							final int length = indexedRegion.getEndOffset()-indexedRegion.getStartOffset();
							String elementText = document.get(indexedRegion.getStartOffset(), length);
							elementText = elementText.trim();
							elementText = elementText.replace('\n',' ');
							elementText = elementText.replace('\r',' ');
							this.element = (Element) indexedRegion;
							// For example, cursor in text right after "<item/>": the element is
							// complete, so proposals are computed for its enclosing element
							// instead.
							if ( SINGLE_MARKUP_PATTERN.matcher(elementText).find() || DOUBLE_MARKUP_PATTERN.matcher(elementText).find() ) {
								// Special case: cursor is directly after a complete markup node
								// in this case we give completion proposals for its parent, and
								// none after the root element
								if ( !(element.getParentNode() instanceof Element) ) {
									// A complete element whose parent is not an element (the root)
									// yields the empty array.
									return result;
								}
								element = (Element) element.getParentNode();
							}
							result = computeCompletionProposals(Location.afterElement);
						} catch (BadLocationException badLocException) {				
							// On a bad location the result stays empty.
							badLocException.printStackTrace();
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Subclass hook; element, document and offset are already set, and for element regions so are
	 * the fields parsed by computeContext.
	 */
	protected abstract ICompletionProposal[] computeCompletionProposals(Location context);

	/**
	 * One proposal for each name, shown as the name and inserted as the name put into format (for
	 * example "<%s>"), replacing the replacedLength characters before the cursor. They carry no
	 * additional info, so ProxyProcessor keeps them over a proposal of the same display string
	 * and sorts them alphabetically among the unranked ones.
	 */
	protected ICompletionProposal[] toProposals(Set<String> names, String format, int replacedLength) {
		// Array length equals the set size, and proposals follow the set's iteration order.
		ICompletionProposal[] proposals = new ICompletionProposal[names.size()];
		int i = 0;
		for (String name : names) {
			String text = String.format(format, name);
			// The cursor lands after the inserted text; e.g. offset 50, format "<%s>", name
			// "page", replacedLength 2 replaces positions 48 to 50 with "<page>" and puts the
			// cursor 6 characters in.
			proposals[i++] = new CompletionProposal(text, offset - replacedLength, replacedLength, text.length(), null, name, null, null);
		}
		return proposals;
	}

	/**
	 * No context information is offered; these callbacks return null.
	 */
	public IContextInformation[] computeContextInformation(ITextViewer viewer, int offset) {
		return null;
	}

	public char[] getCompletionProposalAutoActivationCharacters() {
		return null;
	}

	public char[] getContextInformationAutoActivationCharacters() {
		return null;
	}

	public IContextInformationValidator getContextInformationValidator() {
		return null;
	}

	public String getErrorMessage() {
		return null;
	}
	

	/**
	 * Scans the region text character by character; e.g. `<page title="Ho` gives markupName
	 * "page", attributeName "title" and attributeValue "Ho", and returns inAttributeValue.
	 */
	protected Location computeContext(IndexedRegion indexedRegion) {
		
		// Get the text between the start of the current region and the offset
		String textBefore = "";
		try {
			// Any BadLocationException from reading the region makes the whole context
			// somewhereElse.
			textBefore = document.get(indexedRegion.getStartOffset(), offset - indexedRegion.getStartOffset());
			
	        // Get the text between the offset and the end of the region
	        final StringBuffer buf = new StringBuffer();
	        char c='a';
	        int i=offset;
	        // Stops after appending the first double quote, so a single quote does not end the
	        // lookahead.
	        while (i<indexedRegion.getEndOffset() && c != '"') {
	            c = document.getChar(i);
	            buf.append(c);
	            i++;
	        }
	        textAfterOffset = buf.toString();

		} catch (BadLocationException badLocException) {				
			return Location.somewhereElse;
		}
		
		// Analyze the text..
        StringBuffer buf = null;
        // 'a' marks that no quote is open.
        char quoteChar = 'a';
        Location location = Location.somewhereElse;
        
        for (int i=0; i<textBefore.length(); i++) {
        	final char c = textBefore.charAt(i);
        	if( c =='<') {
        		location = Location.inElement;
        		buf = new StringBuffer();
        	} else if ( ( c == '\'' || c == '\"' ) && ( quoteChar == 'a' || quoteChar == c ) ) {
        		if ( quoteChar == '\'' || quoteChar == '\"' ) {
        			// End of attribute value
        			quoteChar = 'a';
        			buf = null;
        			location = Location.somewhereElse;
        		} else {
        			// Start of attribute value
        			quoteChar = c;
        			location = Location.inAttributeValue;
        			buf = new StringBuffer();
        		}
        	} else if ( location == Location.somewhereElse ) {
        		// Whitespace outside any component clears the attribute name and value.
        		if ( !Character.isWhitespace(c) ) {
        			location = Location.inAttributeName;
        			buf = new StringBuffer();
        			buf.append(c);
        		} else {
        			// Reset infos..
        			attributeName = null;
        			attributeValue = null;
        		}
        	} else if ( location != Location.inAttributeValue && ( c == '=' || Character.isWhitespace(c) ) ) {
        		//end of the current component
        		if ( location == Location.inElement) {
        			// A tag name or attribute name ends at '=' or whitespace; inside a quoted
        			// value both are kept as value text.
        			markupName = buf.toString();
        		} else if ( location == Location.inAttributeName ) {
        			attributeName = buf.toString();
        		} else {
        			attributeValue = buf.toString();
        		}
    			location = Location.somewhereElse;
    			buf = null;
        	} else {
        		buf.append(c);
        	}
		}
        
    	// End of the current component
		if ( location == Location.inElement) {
			markupName = buf.toString();
		} else if ( location == Location.inAttributeName ) {
			attributeName = buf.toString();
		} else if ( location == Location.inAttributeValue ) {
			attributeValue = buf.toString();
		}
        
        // Reflects the component in progress at the cursor; after a closing quote or trailing
        // whitespace this is somewhereElse.
        return location;
	}
	

}
