/*
 * Sends every sync-server log call to one SLF4J logger named FCSSyncDaemon. The overloads add the
 * source's toLogString text or an exception's stack trace to the message. Every path ends in
 * log(int, String), which maps the integer level onto the matching SLF4J method.
 */
package com.lanvebex.fcs.syncserver.log;

import matrix.util.StackTrace;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FCSSyncLogger {
	public static final int TRACE=0;
	public static final int DEBUG=1;
	public static final int INFO=2;
	public static final int WARN=3;
	public static final int ERROR=4;
	static Logger logger= LoggerFactory.getLogger("FCSSyncDaemon");


	public static void log(IFCSSyncLoggable theSource,Exception theException) {
		log(theSource,theException,null);
	}

	public static void log(int theLevel,IFCSSyncLoggable theSource, String theMessage) {
		// theSource must be non-null, because its toLogString text always starts the message.
		String aMsg=theSource.toLogString();
		if(theMessage!=null) {
			aMsg=aMsg+" "+theMessage;
		}
		log(theLevel,aMsg);
	}

	public static void log(IFCSSyncLoggable theSource,Exception theException,String theMessage) {
		String aMsg=theSource.toLogString();
		if(theMessage!=null) {
			aMsg=aMsg+" "+theMessage;
		}
		log(theException,aMsg);
	}
	public static void log(Exception theException) {
		log( theException, null);
	}
	public static void log(Exception theException,String theMessage) {
		// A null message, as passed by log(Exception), makes the text start with the word null.
		String aMsg=theMessage+"\n"+StackTrace.getStackTrace(theException) ;
		log(ERROR,aMsg);
	}

	public static void log(int theLevel, String theMessage) {
		switch(theLevel) {
		case TRACE:
			logger.trace(theMessage);
			break;
		case DEBUG:
			logger.debug(theMessage);
			break;
		case INFO:
			logger.info(theMessage);
			break;
		case WARN:
			logger.warn(theMessage);
			break;
		case ERROR:
			logger.error(theMessage);
			break;			

		// Any level outside 0 to 4 is written at error level.
		default:
			logger.error(theMessage);
		break;

		}
	}

}
