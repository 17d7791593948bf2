/*
 * Static entry points that start, register and stop one shared FCSSyncControl. StartSyncServer
 * builds a new control and starts it with the optional rule stream. setSyncControl registers an
 * outside control only when none is held, and StopSyncServer stops whichever control is held.
 */
package com.lanvebex.fcs.syncserver;

import com.lanvebex.fcs.syncserver.log.FCSSyncLogger;
import com.matrixone.jsystem.util.Sys;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

public class FCSSyncServerCtrlAPI {

	/**
	 * Package-visible so FCSSyncServerStatus can read it; each StartSyncServer call replaces it.
	 */
	static FCSSyncControl _syncControl = null;

	public static synchronized void StartSyncServer(String store, String user,
			String password, int scCount, int interval, int memorySize,
			InputStream isRuleFile, String rulesDir, int timeout, Properties props)

			throws Exception {

		ArrayList<InputStream> ruleStreams = new ArrayList<InputStream>();

		if (null != isRuleFile)
			ruleStreams.add(isRuleFile);

		_syncControl = new FCSSyncControl(5, interval, true, "", user, null, password, null, null, false);
		_syncControl.startAll(ruleStreams, scCount);
	}

	/**
	 * Sets the control only once, and only when ADL_ODT_TMP is defined.
	 */
	public static synchronized void setSyncControl(FCSSyncControl control) {
		if ( null == _syncControl && Sys.getEnv("ADL_ODT_TMP") != null )
			_syncControl = control;
	}

	public static synchronized void StopSyncServer(String store, String user,
			String password) {

		// Stopping before any control exists only logs an error.
		if (null == _syncControl) {
			FCSSyncLogger.log(FCSSyncLogger.ERROR, "No syncControl created !");
			return;
		}
		_syncControl.doStop();
	}
}
