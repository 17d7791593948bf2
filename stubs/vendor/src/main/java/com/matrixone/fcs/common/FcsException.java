// Stand-in for the vendor FCS client library: an FCS failure.
package com.matrixone.fcs.common;

public class FcsException extends Exception {
	public FcsException(String message) {
		super(message);
	}
}
