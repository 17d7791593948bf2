// Stand-in for the vendor FCS client library: a request to read one stored file.
package com.matrixone.fcs.common;

import java.util.Map;

public class CheckoutData extends RequestData {

	public CheckoutData(String location, String store, String hashName, String fileName, String path, long size,
			String corelationID, String checksum, boolean checkChecksum, boolean checksumWarnOnly,
			Map<String, String> additionalInfo) {
		this(location, store, hashName, fileName, path, size, corelationID, checksum, checkChecksum, checksumWarnOnly,
				additionalInfo, null, null, null);
	}

	public CheckoutData(String location, String store, String hashName, String fileName, String path, long size,
			String corelationID, String checksum, boolean checkChecksum, boolean checksumWarnOnly,
			Map<String, String> additionalInfo, String fileNameOverride, Long rangeStart, Long rangeEnd) {
		super(location, store);
		set("hashName", hashName);
		set("fileName", fileName);
		set("path", path);
		set("size", size);
		set("corelationID", corelationID);
		set("checksum", checksum);
		set("checkChecksum", checkChecksum);
		set("checksumWarnOnly", checksumWarnOnly);
		setMap("additionalInfo", additionalInfo);
		set("fileNameOverride", fileNameOverride);
		set("rangeStart", rangeStart);
		set("rangeEnd", rangeEnd);
	}

	public String getPath() {
		return get("path");
	}

	public void setPath(String path) {
		values.put("path", path);
	}
}
