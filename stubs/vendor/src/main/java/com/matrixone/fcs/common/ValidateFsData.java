// Stand-in for the vendor FCS client library: a request to check the file system of a location.
package com.matrixone.fcs.common;

public class ValidateFsData extends RequestData {
	public ValidateFsData(String location, String store) {
		super(location, store);
	}
}
