// Stand-in for the vendor FCS client library: the target side of a transfer check.
package com.matrixone.fcs.common;

public class ValidateTransfertTargetData extends RequestData {
	public ValidateTransfertTargetData(String location, String store) {
		super(location, store);
	}
}
