// Stand-in for the vendor FCS client library: the result of copying a tenant's files.
package com.matrixone.fcs.common;

public class CopyTenantFilesResponse extends RequestResponse {
	public String getToTenantUid() {
		return get("toTenantUid");
	}
}
