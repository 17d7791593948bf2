/*
 * Lets an object supply the prefix that FCSSyncLogger puts before its messages.
 */
package com.lanvebex.fcs.syncserver.log;

public interface IFCSSyncLoggable {
	public String toLogString();
}
