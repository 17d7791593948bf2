// Stand-in for the vendor FCS client library: a request to store the file found at a URL.
package com.matrixone.fcs.common;

public class RefFileData extends RequestData {
	public RefFileData(String location, String store, String url, String corelationID, String fileName,
			String format) {
		super(location, store);
		set("url", url);
		set("corelationID", corelationID);
		set("fileName", fileName);
		set("format", format);
	}
}
