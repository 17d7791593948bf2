// Stand-in for the vendor FCS client library: one page of a storage listing.
package com.matrixone.fcs.common;

import com.matrixone.fcs.copy.FcsXMLUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class LsStorageResponse extends RequestResponse {

	/** The cursor of the next page; empty when the listing is complete. */
	public String getNextEntry() {
		String next = get("nextEntry");
		return next == null ? "" : next;
	}

	public List getEntries() {
		List<StorageEntryResponse> entries = new ArrayList<>();
		for (Element list : FcsXMLUtils.getChildren(element, "entries")) {
			for (Element e : FcsXMLUtils.getChildren(list, "response")) {
				StorageEntryResponse entry = new StorageEntryResponse();
				entry.read(e);
				entries.add(entry);
			}
		}
		return entries;
	}
}
