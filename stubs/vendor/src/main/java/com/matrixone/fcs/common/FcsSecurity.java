// Stand-in for the vendor FCS client library: security extras and secret keys, read from the
// FCS settings ("fcs.extra.<name>", "fcs.secret.<name>").
package com.matrixone.fcs.common;

public class FcsSecurity {

	/** An extra value (AdmTenant, podid, Cluster...), or null when it is not set. */
	public static String getExtra(String name) {
		return FcsResources.getSetting("fcs.extra." + name);
	}

	/** The secret key stored under name; fails when none is configured. */
	public static String getSecretKey(String name) throws FcsException {
		String key = FcsResources.getSetting("fcs.secret." + name);
		if (FcsResources.isNull(key)) {
			throw new FcsException("No secret key configured for " + name);
		}
		return key;
	}
}
