// Stand-in for the vendor FCS client library: system helpers.
package com.matrixone.jsystem.util;

public final class Sys {
	/** The environment variable's value, or null when it is not set. */
	public static String getEnv(String name) {
		return System.getenv(name);
	}
}
