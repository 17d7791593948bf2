// Stand-in for the vendor FCS client library: base of the answers of an FCS, one per request,
// read from a {@code <response>} element of a receipt.
package com.matrixone.fcs.common;

import com.matrixone.fcs.copy.FcsXMLUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

public abstract class RequestResponse {
	protected Element element;

	void read(Element e) {
		element = e;
	}

	protected String get(String name) {
		return element == null ? null : FcsXMLUtils.getElementValue(element, name);
	}

	protected long getLong(String name) {
		String v = get(name);
		return FcsResources.isNull(v) ? 0L : Long.parseLong(v);
	}

	/** Reads the {@code <name><entry key="k">v</entry>...</name>} child. */
	protected Map<String, String> getMap(String name) {
		Map<String, String> map = new LinkedHashMap<>();
		if (element != null) {
			for (Element m : FcsXMLUtils.getChildren(element, name)) {
				for (Element entry : FcsXMLUtils.getChildren(m, "entry")) {
					map.put(entry.getAttribute("key"), entry.getTextContent());
				}
			}
		}
		return map;
	}
}
