package com.lanvebex.fcs.dos;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Per-tenant registry of the DOS credentials and base URL used to sign requests for that tenant.
 */
public class DOSAccount {
	private static Map<String,DOSAccount> accounts=new HashMap<>();
	public String keyId;
	public String keyValue;
	public String dosurl;

	/**
	 * A second call for the same tenant replaces the earlier account.
	 */
	public static synchronized void add(String tenant,DOSAccount acc) {
		accounts.put(tenant, acc);
	}
	
	/**
	 * Returns null if registering the tenant through reflection still leaves no account in the
	 * map.
	 */
	public static synchronized DOSAccount get(String tenant) throws Exception{
		DOSAccount acc =  accounts.get(tenant);
		if (acc == null) {
			// registering the tenant is expected to call add() for it
			Class<?> cls = Class.forName("com.matrixone.fcs.Tenant"); //$NON-NLS-1$
			Method addTenant = cls.getMethod("addTenant", String.class,boolean.class); //$NON-NLS-1$
			addTenant.invoke(null, tenant,true);
			acc = accounts.get(tenant);
		}
		
		return acc;
	}
}
