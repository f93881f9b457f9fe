/*
 * STAND-IN for the Open SUIT core, which can't be had here: a small working replacement holding
 * only what the plug-in's editor.OpenSuitContentAssist calls by reflection. It proposes the ids
 * defined in an application's root XML and in the edited file. The build puts it in the plug-in's
 * lib/<version>/ folder as the Open SUIT SDK library.
 */
package org.ow2.opensuit.core.impl.tools;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An Open SUIT application read from its root XML.
 */
public class Validator {

	private final URL rootXml;
	private final Document rootDocument;
	private final Map<String, Document> parsedFiles;

	private Validator(URL rootXml, Document rootDocument, Map<String, Document> parsedFiles) {
		this.rootXml = rootXml;
		this.rootDocument = rootDocument;
		this.parsedFiles = parsedFiles;
	}

	/**
	 * Reads the application from its root XML; a document of parsedFiles, keyed by a URL's
	 * external form, stands for the content of that URL.
	 */
	public static Validator instantiate(URL rootXml, File webRootDir, ClassLoader loader, Map<String, Document> parsedFiles)
			throws Exception {
		Document root = parsedFiles.get(rootXml.toExternalForm());
		if (root == null) {
			try (InputStream in = rootXml.openStream()) {
				root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			}
		}
		return new Validator(rootXml, root, parsedFiles);
	}

	/**
	 * Content assist for a node of the given file, or null when the file is not part of the
	 * application.
	 */
	public ContentAssist getContentAssist(URL file, Node node) {
		Document document = parsedFiles.get(file.toExternalForm());
		if (document == null && !file.toExternalForm().equals(rootXml.toExternalForm())) {
			return null;
		}
		Map<String, String> ids = new LinkedHashMap<String, String>();
		collectIds(rootDocument, rootXml, ids);
		if (document != null) {
			collectIds(document, file, ids);
		}
		return new ContentAssist(ids);
	}

	private static void collectIds(Document document, URL file, Map<String, String> ids) {
		NodeList elements = document.getElementsByTagName("*");
		for (int i = 0; i < elements.getLength(); i++) {
			Element element = (Element) elements.item(i);
			String id = element.getAttribute("id");
			if (id.length() > 0 && !ids.containsKey(id)) {
				ids.put(id, "Defined by element '" + element.getTagName() + "' in " + file.getPath());
			}
		}
	}

	/**
	 * Proposes the known ids that start with the word typed before the cursor.
	 */
	public static class ContentAssist {

		private final Map<String, String> ids;

		ContentAssist(Map<String, String> ids) {
			this.ids = ids;
		}

		public Proposal[] getProposals(String text, int offset) {
			int start = offset;
			while (start > 0 && isWordChar(text.charAt(start - 1))) {
				start--;
			}
			int end = offset;
			while (end < text.length() && isWordChar(text.charAt(end))) {
				end++;
			}
			String prefix = text.substring(start, offset);
			List<Proposal> proposals = new ArrayList<Proposal>();
			for (Map.Entry<String, String> id : ids.entrySet()) {
				if (id.getKey().startsWith(prefix)) {
					proposals.add(new Proposal(id.getKey(), start, end - start, id.getValue()));
				}
			}
			return proposals.toArray(new Proposal[proposals.size()]);
		}

		private static boolean isWordChar(char c) {
			return Character.isLetterOrDigit(c) || c == '.' || c == '_' || c == '-';
		}
	}

	/**
	 * Replaces length characters at offset of the text with an id and leaves the cursor after it.
	 */
	public static class Proposal {

		private final String id;
		private final int offset;
		private final int length;
		private final String info;

		Proposal(String id, int offset, int length, String info) {
			this.id = id;
			this.offset = offset;
			this.length = length;
			this.info = info;
		}

		public String getDisplayString() {
			return id;
		}

		public String getReplacementString() {
			return id;
		}

		public int getReplacementOffset() {
			return offset;
		}

		public int getReplacementLength() {
			return length;
		}

		public int getCursorPosition() {
			return id.length();
		}

		public String getAdditionalnfo() {
			return info;
		}
	}
}
