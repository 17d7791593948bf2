/*
 * Extension point that FcsSyncServerAbstractionFactory instantiates and calls, passing through its
 * parameters unchanged, to create an abstraction.
 */
package com.lanvebex.fcs.syncserver;

public abstract class IFcsSyncServerAbstractionProvider {
	
	public abstract FcsSyncServerAbstraction getAbstraction(String user, String tenant, String secret, String passwordFile, String role,
				boolean vplm) throws Exception ;
}
