package org.ow2.opensuit.plugin.editor;

import java.util.Set;
import java.util.TreeSet;

import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Proposes the element names that the document already uses: in a start tag's name, those that
 * start with the typed name; after a complete element, the children that elements named like its
 * parent have elsewhere in the document, inserted as a start tag.
 */
public class MarkupNameProcessor extends AbstractProcessor {

	@Override
	protected ICompletionProposal[] computeCompletionProposals(Location context) {
		Set<String> names = new TreeSet<String>();
		if (context == Location.inElement) {
			NodeList elements = element.getOwnerDocument().getElementsByTagName("*");
			for (int i = 0; i < elements.getLength(); i++) {
				String name = elements.item(i).getNodeName();
				if (elements.item(i) != element && name.startsWith(markupName)) {
					names.add(name);
				}
			}
			return toProposals(names, "%s", markupName.length());
		}
		if (context == Location.afterElement) {
			NodeList elements = element.getOwnerDocument().getElementsByTagName(element.getNodeName());
			for (int i = 0; i < elements.getLength(); i++) {
				for (Node child = elements.item(i).getFirstChild(); child != null; child = child.getNextSibling()) {
					if (child instanceof Element) {
						names.add(child.getNodeName());
					}
				}
			}
			return toProposals(names, "<%s>", 0);
		}
		return null;
	}
}
