// Stand-in for the vendor FCS client library: what a remotely invoked method returned.
package com.matrixone.fcs.common;

public class ExecResponse extends RequestResponse {
	public Object getReturnData() {
		return get("returnData");
	}
}
