/*
 * Blocking FIFO of BUS2Sync items that also keeps a running total of the queued items' file sizes.
 * push appends and wakes waiters. pop blocks until an item exists or endreached has been called,
 * and returns null once ended and empty. reset clears the end flag so pop blocks again.
 */
package com.lanvebex.fcs.syncserver;

import com.lanvebex.fcs.syncserver.filemdaccess.BUS2Sync;

import java.util.ArrayList;

public class UniqFIFO {

    private final ArrayList<BUS2Sync> list = new ArrayList<BUS2Sync>(); // fifo implemented in an arraylist

    /**
     * Sum of getFileSize over queued items, raised in push and lowered in pop, both under the
     * lock.
     */
    private volatile long _pendingSyncSize = 0;

    public synchronized int size() {
        return list.size();
    }
    /**
     * Not synchronized; the total is volatile, so the last one written by push or pop is read.
     */
    public long getPendingSyncSize()
    {
    	return _pendingSyncSize;
    }
    public synchronized void push(BUS2Sync bus) {
    	_pendingSyncSize = _pendingSyncSize+bus.getFileSize();
        list.add(bus);
        notifyAll();
    }

    public synchronized BUS2Sync pop() throws InterruptedException {
        // Loop guards against spurious wakeups and against another consumer taking the item first.
        while (list.size() <= 0 && !_end) {
            wait();
        }
        if(_end && list.size() == 0) return null;
        BUS2Sync out = list.remove(0);
        _pendingSyncSize = _pendingSyncSize -out.getFileSize();
        return out;
    }

    private boolean _end = false;

    public synchronized void endreached() {
        notifyAll();
        _end = true;
    }

    public synchronized void reset() {
        _end = false;
    }

}
