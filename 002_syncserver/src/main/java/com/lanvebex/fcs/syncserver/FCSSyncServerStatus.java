package com.lanvebex.fcs.syncserver;

public class FCSSyncServerStatus {
	
	/**
	 * Reports the started flag held by FCSSyncControl.
	 */
	public static boolean IsServerUp(){
		return FCSSyncControl.getSyncServerStarted();
	}

	
}
