package com.lanvebex.fcs.syncserver;

import com.matrixone.fcs.common.Logger;

/**
 * Routes sync messages to the common Logger under one fixed logger name. The object-based
 * overloads prefix the object's toLogString() text and add the message after a space when one is
 * given.
 */
public final class FCSSyncLogger {
	private static final String loggername = "FCSSyncDaemon";
	public static void log(IFCSSyncLoggable objToLog, Exception e){
		log(objToLog,e,null);
	}
	public static void log(IFCSSyncLoggable objToLog,String message){
		// Messages about an object default to level 2.
		log(2,objToLog,message);
	}
	public static void log(int level,IFCSSyncLoggable objToLog,String message){
		String errorbuf = objToLog.toLogString();
		// A null message logs only the object's text.
		if (message != null) {
			errorbuf += " "+message;
		}
		log(level,errorbuf);
	}
	public static void log(IFCSSyncLoggable objToLog, Exception e,String message){
		String errorbuf = objToLog.toLogString();
		if (message != null) {
			errorbuf += " "+message;
		}
		log(e,errorbuf);
	}
	public static void log(Exception e){
		Logger.log(loggername, e);
	}
	public static void log(Exception e,String message){
		Logger.log(loggername,e,message);
	}
	public static void log(int level,String message){
		Logger.log(loggername,message,level);
	}
	public static void log(String message){
		Logger.log(loggername ,message);
	}
}
