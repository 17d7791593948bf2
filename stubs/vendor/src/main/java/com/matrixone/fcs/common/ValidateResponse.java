// Stand-in for the vendor FCS client library: the report of an FCS validation.
package com.matrixone.fcs.common;

public class ValidateResponse extends RequestResponse {
	public String getResponse() {
		return get("response");
	}
}
