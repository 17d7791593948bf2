// Stand-in for the vendor FCS client library: a request to copy a tenant's files to another tenant.
package com.matrixone.fcs.common;

public class CopyTenantFilesData extends RequestData {
	public CopyTenantFilesData(String location, String store, String prefix, String path, String tenant,
			String newTenant) {
		super(location, store);
		set("prefix", prefix);
		set("path", path);
		set("tenant", tenant);
		set("newTenant", newTenant);
	}
}
