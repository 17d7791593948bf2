// Stand-in for the vendor FCS client library: an XML document that cannot be read.
package com.matrixone.jsystem.xml;

public class ReaderException extends Exception {
	public ReaderException(String message, Throwable cause) {
		super(message, cause);
	}
}
