// Stand-in for the vendor FCS client library: a request to copy files from one location to another; the
// embedded ticket tells the FCS how to reach the other side.
package com.matrixone.fcs.common;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class FileCopyData extends RequestData {
	private int count;

	public FileCopyData(String sourceLocation, String sourceStore, String destLocation, String destStore) {
		super(sourceLocation, sourceStore);
		set("destLocation", destLocation);
		set("destStore", destStore);
	}

	/** Adds one file, in the order the copies are answered. */
	public void addToFilesMap(String name, String hashName, long size, String checksum, boolean checkChecksum,
			boolean checksumWarnOnly, Map<String, String> additionalInfo) {
		Map<String, String> file = new LinkedHashMap<>();
		file.put("fileName", name);
		file.put("hashName", hashName);
		file.put("size", Long.toString(size));
		if (checksum != null) {
			file.put("checksum", checksum);
		}
		file.put("checkChecksum", Boolean.toString(checkChecksum));
		file.put("checksumWarnOnly", Boolean.toString(checksumWarnOnly));
		if (additionalInfo != null) {
			additionalInfo.forEach((k, v) -> file.put("info." + k, v));
		}
		setMap("file" + count++, file);
	}

	public void setEmbededTicket(Map<String, String> ticket) {
		setMap("embeddedTicket", ticket);
	}

	@Override
	protected void exportMore(Element e) {
		e.setAttribute("files", Integer.toString(count));
	}
}
