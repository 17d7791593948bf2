package com.lanvebex.fcs.syncserver;

/**
 * Flags data for a FCSSyncRunner.
 *
 */
class SyncRunnerFlags {
	/**
	 * Indicate to stop the loop of a FCSSyncRunner.
	 */
	private boolean _doStop;

    public synchronized boolean getStop() { return _doStop; }
    
    public synchronized void setStopLoop() { _doStop = true; }
    
    /**
     * Not synchronized, unlike the other two accessors, so a running loop may not see the reset at
     * once.
     */
    public void setRestartLoop() { _doStop = false; }
}
