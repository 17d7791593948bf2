// Stand-in for the vendor FCS client library: a request to store one uploaded file.
package com.matrixone.fcs.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class CheckinData extends RequestData {

	/** One uploaded part of a file checked in by ranges; indexes start at 1. */
	public static class CheckinRange {
		private final String hashname;
		private final long size;
		private final long index;

		public CheckinRange(String hashname, long size, long index) {
			this.hashname = hashname;
			this.size = size;
			this.index = index;
		}

		public String getHashname() {
			return hashname;
		}

		public long getSize() {
			return size;
		}

		public long getIndex() {
			return index;
		}
	}

	private final List<CheckinRange> ranges = new ArrayList<>();

	/** Checks in again the file a receipt describes, at the same location. */
	public CheckinData(CheckinResponse previous, boolean checksum) {
		super(previous.getLocation(), previous.getStore());
		set("corelationID", previous.getCorelationID());
		set("fileName", previous.getFileName());
		set("checksum", checksum);
		setMap("additionalInfo", previous.getadditionalinfo());
	}

	public CheckinData(String location, String store, boolean checksum, String externalRequestData) {
		super(location, store);
		set("checksum", checksum);
		set("externalRequestData", externalRequestData);
	}

	public CheckinData(String location, String store, String corelationID, String fileName, boolean checksum,
			Map<String, String> additionalInfo, boolean validateMediaType, List<String> whiteList,
			List<String> blackList, boolean validateMediaTypeWarnOnly) {
		super(location, store);
		set("corelationID", corelationID);
		set("fileName", fileName);
		set("checksum", checksum);
		setMap("additionalInfo", additionalInfo);
		set("validateMediaType", validateMediaType);
		set("validateMediaTypeWarnOnly", validateMediaTypeWarnOnly);
		if (whiteList != null) {
			set("extensionWhiteList", String.join(",", whiteList));
		}
		if (blackList != null) {
			set("extensionBlackList", String.join(",", blackList));
		}
	}

	/** Carries the ranges already uploaded, then the file of the receipt as the next range. */
	public void addRanges(CheckinResponse previous) {
		ranges.addAll(previous.getRanges());
		ranges.add(new CheckinRange(previous.getHashName(), previous.getSizeInLong(), ranges.size() + 1));
	}

	@Override
	protected void exportMore(Element e) {
		if (!ranges.isEmpty()) {
			Element list = e.getOwnerDocument().createElement("ranges");
			for (CheckinRange r : ranges) {
				Element range = e.getOwnerDocument().createElement("range");
				range.setAttribute("hashname", r.getHashname());
				range.setAttribute("size", Long.toString(r.getSize()));
				range.setAttribute("index", Long.toString(r.getIndex()));
				list.appendChild(range);
			}
			e.appendChild(list);
		}
	}
}
