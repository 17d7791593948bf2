package com.lanvebex.fcs.syncserver;

/**
 * Loaded through ServiceLoader or by reflection, so it must have a public no-argument constructor.
 */
public abstract class IFcsSyncServerAbstractionProvider {
	
	public abstract FcsSyncServerAbstraction getAbstraction(String backendurl, String loginbackend, String dosurl, String user, String password,
				boolean flag) throws Exception ;
}
