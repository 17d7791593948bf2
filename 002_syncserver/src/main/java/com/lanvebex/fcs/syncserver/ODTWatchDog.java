/*
 * Ends the JVM with exit status 0 once a deadline has passed; the deadline is set at construction
 * as minutes from then, and run checks the clock every five seconds.
 */
package com.lanvebex.fcs.syncserver;

import com.lanvebex.fcs.syncserver.log.FCSSyncLogger;

public class ODTWatchDog implements   Runnable {


	private long _stopTimeMs;
	public ODTWatchDog(int theStopTimeMin) {
		long   aCountDownTimeMs;
		// The 60L widens the product to long before the multiplication by 1000, so 40000 minutes
		// gives 2,400,000,000 ms without int overflow.
		aCountDownTimeMs=theStopTimeMin*60L*1000;
		_stopTimeMs= System.currentTimeMillis();
		_stopTimeMs+=aCountDownTimeMs; //Calculate stop time
	}
	@Override
	public void run() {
		boolean terminate=false;
		FCSSyncLogger.log(FCSSyncLogger.INFO, "ODTWatchDog STARTING");
		while(!terminate) {

			if(System.currentTimeMillis()>=_stopTimeMs) {
				FCSSyncLogger.log(FCSSyncLogger.INFO, "ODTWatchDog stopping SyncServer");
				System.exit(0);
			}	
			try {
				FCSSyncLogger.log(FCSSyncLogger.INFO, "ODTWatchDog running");
				// Interrupts are swallowed, so the loop ends only through System.exit.
				Thread.sleep(5000);
			} catch (InterruptedException e1) {
			}

		}
	}

}
