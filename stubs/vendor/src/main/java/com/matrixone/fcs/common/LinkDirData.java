// Stand-in for the vendor FCS client library: a request to link a directory into a store.
package com.matrixone.fcs.common;

public class LinkDirData extends RequestData {
	public LinkDirData(String directory, String store) {
		super(directory, store);
		set("directory", directory);
	}
}
