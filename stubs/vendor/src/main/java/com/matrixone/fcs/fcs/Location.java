// Stand-in for the vendor FCS client library: a location as an FCS ticket describes it.
package com.matrixone.fcs.fcs;

import com.matrixone.fcs.common.FcsException;
import com.matrixone.fcs.copy.FcsXMLUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class Location {
	private final Map<String, String> values = new LinkedHashMap<>();

	public Location(String name, String store, String path, String protocol, String url, String params, String prefix)
			throws FcsException {
		if (name == null || store == null) {
			throw new FcsException("A location needs a name and a store, got " + name + " in " + store);
		}
		set("name", name);
		set("store", store);
		set("path", path);
		set("protocol", protocol);
		set("url", url);
		set("params", params);
		set("prefix", prefix);
	}

	private void set(String key, Object value) {
		if (value != null) {
			values.put(key, value.toString());
		}
	}

	public String getName() {
		return values.get("name");
	}

	public String getStore() {
		return values.get("store");
	}

	public void setHostName(String hostName) {
		set("hostName", hostName);
	}

	public void setFtpUser(String ftpUser) {
		set("ftpUser", ftpUser);
	}

	public void setFtpPassword(String ftpPassword) {
		set("ftpPassword", ftpPassword);
	}

	public void setPort(String port) {
		set("port", port);
	}

	public void setExternal(boolean external) {
		set("external", external);
	}

	public void setExternalClassName(String className) {
		set("externalClassName", className);
	}

	public void setFilterImplClass(String className) {
		set("filterImplClass", className);
	}

	public void setFileInFile(boolean fileInFile) {
		set("fileInFile", fileInFile);
	}

	public void setChecksum(boolean checksum) {
		set("checksum", checksum);
	}

	public void setChecksumwarnonly(boolean warnOnly) {
		set("checksumwarnonly", warnOnly);
	}

	/** Appends this location as a {@code <location>} element. */
	public void export(Element parent) {
		Element e = parent.getOwnerDocument().createElement("location");
		values.forEach((k, v) -> FcsXMLUtils.setElementValue(e, k, v));
		parent.appendChild(e);
	}
}
