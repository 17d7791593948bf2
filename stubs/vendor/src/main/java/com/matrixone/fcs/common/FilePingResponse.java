// Stand-in for the vendor FCS client library: whether a file exists on an FCS, and its size.
package com.matrixone.fcs.common;

public class FilePingResponse extends RequestResponse {
	public long getSize() {
		return getLong("size");
	}

	public boolean getExisten() {
		return Boolean.parseBoolean(get("exists"));
	}
}
