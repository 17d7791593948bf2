// Stand-in for the vendor FCS client library: authentication set-up; the stand-in FCS needs no
// credentials, so it only records the install path.
package com.matrixone.fcs.common;

public class PortabilityUtils {
	private static String installPath;

	public static void setUpAuth(String path) {
		installPath = path;
		Logger.log("FCS authentication set up for install path " + installPath, 1);
	}
}
