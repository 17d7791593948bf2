// Stand-in for the vendor FCS client library: small DOM helpers.
package com.matrixone.fcs.copy;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class FcsXMLUtils {

	/** Appends {@code <name>value</name>} to parent; a null value appends nothing. */
	public static void setElementValue(Element parent, String name, String value) {
		if (value == null) {
			return;
		}
		Element child = parent.getOwnerDocument().createElement(name);
		child.setTextContent(value);
		parent.appendChild(child);
	}

	public static void setElementValue(Element parent, String name, long value) {
		setElementValue(parent, name, Long.toString(value));
	}

	public static void setElementValue(Element parent, String name, int value) {
		setElementValue(parent, name, Integer.toString(value));
	}

	public static void setElementValue(Element parent, String name, boolean value) {
		setElementValue(parent, name, Boolean.toString(value));
	}

	/** Text of the first direct child named name, or null when there is none. */
	public static String getElementValue(Element parent, String name) {
		List<Element> children = getChildren(parent, name);
		return children.isEmpty() ? null : children.get(0).getTextContent();
	}

	public static List<Element> getChildren(Element parent) {
		return getChildren(parent, null);
	}

	/** Direct child elements, only those named tag when tag is not null. */
	public static List<Element> getChildren(Element parent, String tag) {
		List<Element> result = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (tag == null || tag.equals(n.getNodeName()))) {
				result.add((Element) n);
			}
		}
		return result;
	}

	public static String toString(Element element, boolean indent) {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			t.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
			StringWriter out = new StringWriter();
			t.transform(new DOMSource(element), new StreamResult(out));
			return out.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static Document newDocument() {
		try {
			return builder().newDocument();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Parses an XML string and returns its root element. */
	public static Element parse(String xml) throws Exception {
		return builder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
	}

	private static DocumentBuilder builder() throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return f.newDocumentBuilder();
	}
}
