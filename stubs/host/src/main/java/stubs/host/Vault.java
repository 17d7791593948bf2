// Stand-in for the host's metadata backend: one vault directory and its XML file, shared by every abstraction on it.
package stubs.host;

import com.matrixone.fcs.common.FcsException;
import com.matrixone.fcs.copy.FcsXMLUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The file is {@code <dir>/vault.xml}. It is read again whenever it changed on disk, so edits made
 * while a program runs are seen. Every access to the document holds this object's monitor.
 */
final class Vault {
	private static final Map<File, Vault> OPEN = new HashMap<>();

	final File dir;
	private final File file;
	private Document doc;
	private long stamp;

	private Vault(File dir) {
		this.dir = dir;
		this.file = new File(dir, "vault.xml");
	}

	static Vault at(File dir) throws Exception {
		File key = dir.getCanonicalFile();
		Vault v;
		synchronized (OPEN) {
			v = OPEN.computeIfAbsent(key, Vault::new);
		}
		v.root();
		return v;
	}

	/** The current root element, read again if the file changed since it was last read or written. */
	synchronized Element root() throws Exception {
		if (!file.isFile()) {
			throw new FcsException("No vault file " + file);
		}
		if (doc == null || stamp != file.lastModified() + file.length()) {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setExpandEntityReferences(false);
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			doc = f.newDocumentBuilder().parse(file);
			strip(doc.getDocumentElement());
			stamp = file.lastModified() + file.length();
		}
		return doc.getDocumentElement();
	}

	/** Applies the changes to a copy of the current document, writes it, and makes it current. */
	synchronized void commit(List<Consumer<Element>> changes) throws Exception {
		if (changes.isEmpty()) {
			return;
		}
		Element r = copy();
		changes.forEach(c -> c.accept(r));
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.INDENT, "yes");
		t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		File tmp = new File(dir, "vault.xml.tmp");
		t.transform(new DOMSource(r.getOwnerDocument()), new StreamResult(tmp));
		if (!tmp.renameTo(file)) {
			throw new FcsException("Cannot write " + file);
		}
		doc = r.getOwnerDocument();
		stamp = file.lastModified() + file.length();
	}

	/** A private copy of the current document. */
	synchronized Element copy() throws Exception {
		return ((Document) root().getOwnerDocument().cloneNode(true)).getDocumentElement();
	}

	/** Path of a location: absolute as given, or relative to the vault directory. */
	String path(String rel) {
		File f = new File(rel);
		return (f.isAbsolute() ? f : new File(dir, rel)).getAbsolutePath();
	}

	static List<Element> kids(Element parent, String tag) {
		return parent == null ? new ArrayList<>() : FcsXMLUtils.getChildren(parent, tag);
	}

	static Element find(Element parent, String tag, String attr, String value) {
		for (Element e : kids(parent, tag)) {
			if (e.getAttribute(attr).equals(value)) {
				return e;
			}
		}
		return null;
	}

	/** An attribute, or the default when it is missing or empty. */
	static String attr(Element e, String name, String dflt) {
		String v = e.getAttribute(name);
		return v.isEmpty() ? dflt : v;
	}

	private static void strip(Node n) {
		for (Node c = n.getFirstChild(), next; c != null; c = next) {
			next = c.getNextSibling();
			if (c.getNodeType() == Node.TEXT_NODE && c.getNodeValue().isBlank()) {
				n.removeChild(c);
			} else {
				strip(c);
			}
		}
	}
}
