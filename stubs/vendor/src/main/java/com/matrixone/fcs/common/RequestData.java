// Stand-in for the vendor FCS client library: base of the requests a JobTicket carries. Each
// request is exported as an element named after its class, one child element per value.
package com.matrixone.fcs.common;

import com.matrixone.fcs.copy.FcsXMLUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

public abstract class RequestData {
	protected final Map<String, String> values = new LinkedHashMap<>();
	protected final Map<String, Map<String, String>> maps = new LinkedHashMap<>();

	protected RequestData(String location, String store) {
		set("location", location);
		set("store", store);
	}

	protected void set(String name, Object value) {
		if (value != null) {
			values.put(name, value.toString());
		}
	}

	protected String get(String name) {
		return values.get(name);
	}

	/** Keeps a copy of map, exported as {@code <name><entry key="k">v</entry>...</name>}. */
	protected void setMap(String name, Map<String, String> map) {
		if (map != null) {
			maps.put(name, new LinkedHashMap<>(map));
		}
	}

	void export(Element parent) {
		Element e = parent.getOwnerDocument().createElement(getClass().getSimpleName());
		values.forEach((k, v) -> FcsXMLUtils.setElementValue(e, k, v));
		maps.forEach((name, map) -> {
			Element m = e.getOwnerDocument().createElement(name);
			map.forEach((k, v) -> {
				Element entry = e.getOwnerDocument().createElement("entry");
				entry.setAttribute("key", k);
				entry.setTextContent(v);
				m.appendChild(entry);
			});
			e.appendChild(m);
		});
		exportMore(e);
		parent.appendChild(e);
	}

	/** Lets a request add nested elements. */
	protected void exportMore(Element e) {
	}
}
