package org.ow2.opensuit.plugin.editor;

import java.util.Set;
import java.util.TreeSet;

import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * Proposes, in an attribute name, the attribute names that other elements of the same name carry
 * in the document and that this element lacks, starting with the typed name.
 */
public class AttributeNameProcessor extends AbstractProcessor {

	@Override
	protected ICompletionProposal[] computeCompletionProposals(Location context) {
		if (context != Location.inAttributeName) {
			return null;
		}
		Set<String> names = new TreeSet<String>();
		NodeList elements = element.getOwnerDocument().getElementsByTagName(element.getNodeName());
		for (int i = 0; i < elements.getLength(); i++) {
			NamedNodeMap attributes = elements.item(i).getAttributes();
			for (int j = 0; j < attributes.getLength(); j++) {
				String name = attributes.item(j).getNodeName();
				if (name.startsWith(attributeName) && !element.hasAttribute(name)) {
					names.add(name);
				}
			}
		}
		return toProposals(names, "%s", attributeName.length());
	}
}
