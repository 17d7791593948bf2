// Stand-in for the vendor FCS client library: what an FCS stored for one file.
package com.matrixone.fcs.common;

import com.matrixone.fcs.copy.FcsXMLUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class CheckinResponse extends RequestResponse {
	private List<CheckinData.CheckinRange> ranges;

	public String getAdditionalValue(String key) {
		return getadditionalinfo().get(key);
	}

	public Map<String, String> getadditionalinfo() {
		return getMap("additionalInfo");
	}

	public String getFileName() {
		return get("fileName");
	}

	public String getCorelationID() {
		return get("corelationID");
	}

	public String getLocation() {
		return get("location");
	}

	public String getStore() {
		return get("store");
	}

	public String getHashName() {
		return get("hashName");
	}

	public String getChecksum() {
		return get("checksum");
	}

	public long getSizeInLong() {
		return getLong("size");
	}

	public boolean isMediaValidated() {
		return Boolean.parseBoolean(get("mediaValidated"));
	}

	/** The ranges already uploaded for this file, in a list the caller may extend. */
	public List<CheckinData.CheckinRange> getRanges() {
		if (ranges == null) {
			ranges = new ArrayList<>();
			if (element != null) {
				for (Element list : FcsXMLUtils.getChildren(element, "ranges")) {
					for (Element r : FcsXMLUtils.getChildren(list, "range")) {
						ranges.add(new CheckinData.CheckinRange(r.getAttribute("hashname"),
								Long.parseLong(r.getAttribute("size")), Long.parseLong(r.getAttribute("index"))));
					}
				}
			}
		}
		return ranges;
	}
}
