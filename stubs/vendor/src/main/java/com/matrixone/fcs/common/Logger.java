// Stand-in for the vendor FCS client library: FCS logging, written through slf4j.
package com.matrixone.fcs.common;

import org.slf4j.LoggerFactory;

/**
 * Levels: 0 trace, 1 debug, 2 info, 3 warn, 4 and above error.
 */
public class Logger {
	private static final String DEFAULT = "FCS";

	public static void log(String message) {
		log(DEFAULT, message, 1);
	}

	public static void log(String message, int level) {
		log(DEFAULT, message, level);
	}

	public static void log(String category, String message) {
		log(category, message, 2);
	}

	public static void log(String category, String message, int level) {
		org.slf4j.Logger logger = LoggerFactory.getLogger(category);
		if (level <= 0) {
			logger.trace(message);
		} else if (level == 1) {
			logger.debug(message);
		} else if (level == 2) {
			logger.info(message);
		} else if (level == 3) {
			logger.warn(message);
		} else {
			logger.error(message);
		}
	}

	public static void log(Throwable t) {
		LoggerFactory.getLogger(DEFAULT).error(t.toString(), t);
	}

	public static void log(String category, Exception e) {
		LoggerFactory.getLogger(category).error(e.toString(), e);
	}

	public static void log(String category, Exception e, String message) {
		LoggerFactory.getLogger(category).error(message == null ? e.toString() : message, e);
	}

	public static void logFileDelete(Object context, String user, DeleteData data, boolean deleted) {
		log(DEFAULT, "File " + (deleted ? "deleted" : "kept") + " by " + user + ": " + data.getHashName() + " at store "
				+ data.getStoreName() + " location " + data.getLocationName(), 2);
	}
}
