/*
 * Lets an object supply the prefix text that FCSSyncLogger writes before its messages.
 */
package com.lanvebex.fcs.syncserver;

public interface IFCSSyncLoggable {
	public String toLogString();
}
