// Stand-in for the vendor FCS client library: no XML reader can be set up.
package com.matrixone.jsystem.xml;

public class ConfigurationException extends Exception {
	public ConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
