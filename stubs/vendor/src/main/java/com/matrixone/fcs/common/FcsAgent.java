// Stand-in for the vendor FCS client library: asks an FCS for its version.
package com.matrixone.fcs.common;

import com.matrixone.client.fcs.FcsClient;
import com.matrixone.client.fcs.FcsVersion;

public class FcsAgent {

	public static FcsVersion getFCSVersion(String fcsUrl) throws Exception {
		return new FcsVersion(FcsClient.get(FcsResources.setAction(fcsUrl, "version")).trim());
	}
}
