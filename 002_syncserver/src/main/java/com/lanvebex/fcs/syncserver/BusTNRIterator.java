/*
 * Pull-style source of BusTNR records whose reads may throw IOException.
 */
package com.lanvebex.fcs.syncserver;

import java.io.IOException;

public interface BusTNRIterator {
	public boolean hasNext() throws IOException ;
	public BusTNR getNext() throws IOException ;
}
