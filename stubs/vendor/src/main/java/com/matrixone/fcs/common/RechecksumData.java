// Stand-in for the vendor FCS client library: a request to compute a file's checksum again.
package com.matrixone.fcs.common;

public class RechecksumData extends RequestData {
	public RechecksumData(String location, String store, String hashName) {
		super(location, store);
		set("hashName", hashName);
	}
}
