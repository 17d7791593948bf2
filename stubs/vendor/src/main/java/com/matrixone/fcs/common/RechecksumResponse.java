// Stand-in for the vendor FCS client library: the checksum an FCS computed for a file.
package com.matrixone.fcs.common;

public class RechecksumResponse extends RequestResponse {
	public String getChecksum() {
		return get("checksum");
	}

	public String getHashName() {
		return get("hashName");
	}
}
