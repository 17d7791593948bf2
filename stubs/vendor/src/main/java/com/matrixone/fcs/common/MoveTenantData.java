// Stand-in for the vendor FCS client library: a request to move a tenant's files to another tenant.
package com.matrixone.fcs.common;

public class MoveTenantData extends RequestData {
	public MoveTenantData(String location, String store, String fromTenant, String toTenant, String fromUid,
			String toUid) {
		super(location, store);
		set("fromTenant", fromTenant);
		set("toTenant", toTenant);
		set("fromUid", fromUid);
		set("toUid", toUid);
	}
}
