package com.lanvebex.fcs.syncserver;

public class FCSSyncServerStatus {
	
	/**
	 * Reports the started flag of the FCSSyncControl that FCSSyncServerCtrlAPI holds.
	 */
	public static boolean IsServerUp(){
		return null != FCSSyncServerCtrlAPI._syncControl && FCSSyncServerCtrlAPI._syncControl.getSyncServerStarted();
	}

	
}
