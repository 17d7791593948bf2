// Stand-in for the vendor FCS client library: a request to write the file index of a location.
package com.matrixone.fcs.common;

public class IndexGenData extends RequestData {
	public IndexGenData(String location, String store, boolean incremental, int forcedDays) {
		super(location, store);
		set("incremental", incremental);
		set("forcedDays", forcedDays);
	}
}
