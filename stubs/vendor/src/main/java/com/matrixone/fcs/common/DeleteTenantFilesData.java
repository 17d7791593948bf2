// Stand-in for the vendor FCS client library: a request to delete a tenant's files.
package com.matrixone.fcs.common;

public class DeleteTenantFilesData extends RequestData {
	public DeleteTenantFilesData(String location, String store, String prefix, String path, String tenant) {
		super(location, store);
		set("prefix", prefix);
		set("path", path);
		set("tenant", tenant);
	}
}
