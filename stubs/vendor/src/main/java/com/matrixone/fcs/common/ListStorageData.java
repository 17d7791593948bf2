// Stand-in for the vendor FCS client library: a request for one page of the files a location holds.
package com.matrixone.fcs.common;

public class ListStorageData extends RequestData {
	public ListStorageData(String location, String store, String prefix, String path, String cursor, long bucketSize,
			long age) {
		super(location, store);
		set("prefix", prefix);
		set("path", path);
		set("cursor", cursor);
		set("bucketSize", bucketSize);
		set("age", age);
	}
}
