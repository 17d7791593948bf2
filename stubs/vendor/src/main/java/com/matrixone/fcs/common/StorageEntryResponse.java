// Stand-in for the vendor FCS client library: one file of a storage listing.
package com.matrixone.fcs.common;

public class StorageEntryResponse extends RequestResponse {
	public String getEntry() {
		return get("entry");
	}
}
