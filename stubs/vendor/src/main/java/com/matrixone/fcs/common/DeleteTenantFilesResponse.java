// Stand-in for the vendor FCS client library: the result of deleting a tenant's files.
package com.matrixone.fcs.common;

public class DeleteTenantFilesResponse extends RequestResponse {
	public String getTenantUid() {
		return get("tenantUid");
	}
}
