// Stand-in for the vendor FCS client library: the bucket of identical files a file belongs to.
package com.matrixone.fcs.common;

public class CompareFileResponse extends RequestResponse {
	public int getBucket() {
		return (int) getLong("bucket");
	}
}
