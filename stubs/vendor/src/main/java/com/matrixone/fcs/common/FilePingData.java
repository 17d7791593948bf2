// Stand-in for the vendor FCS client library: a request for whether a file exists and its size.
package com.matrixone.fcs.common;

public class FilePingData extends RequestData {
	public FilePingData(String location, String store, String hashName) {
		super(location, store);
		set("hashName", hashName);
	}
}
