// Stand-in for the vendor FCS client library: a request to group a file with the identical ones.
package com.matrixone.fcs.common;

public class CompareFileData extends RequestData {
	public CompareFileData(String location, String store, String hashName) {
		super(location, store);
		set("hashName", hashName);
	}
}
