// Stand-in for the vendor FCS client library: a request that a location sends a test transfer to the
// target whose ticket it carries.
package com.matrixone.fcs.common;

import java.util.Map;

public class ValidateTransferData extends RequestData {
	public ValidateTransferData(String location, String store, Map<String, String> target) {
		super(location, store);
		setMap("target", target);
	}
}
