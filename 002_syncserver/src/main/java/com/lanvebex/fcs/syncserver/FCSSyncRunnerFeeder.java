/*
 * Fills a rule's sync queue in pages of logical files while that rule's runners drain it. The
 * thread optionally delays its start, sets up the rule's runners, opens a context and stamps the
 * run date. It gives up early if the FCS ping check fails. It then wraps files from the rule's
 * iterator as BUS2Sync in pages of up to FETCH_PAGE_SIZE, pausing whenever the queue is full. Its
 * finally block signals the end of the feed, unregisters the feeder so the rule can be fed again,
 * and commits and closes the context.
 */
package com.lanvebex.fcs.syncserver;

import com.lanvebex.fcs.backend.model.LogicalFile;
import com.lanvebex.fcs.syncserver.filemdaccess.BUS2Sync;
import com.lanvebex.fcs.syncserver.rule.FCSSyncRule;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

/**
 * FCSSyncRunnerFeeder are in the charge of filling the sync queue of the
 * corresponding rule
 */
public class FCSSyncRunnerFeeder extends Thread {

	public static final int FETCH_PAGE_SIZE = 1000;

	private final FCSSyncControl _syncControl;
	private FCSSyncRule _rule;

	/**
	 * Shared by all feeders and given in milliseconds; the log message divides it back to seconds.
	 */
	private static int _feederSleepLen = 5 * 1000;
	
	public FCSSyncRunnerFeeder(FCSSyncRule rule, FCSSyncControl syncControl) {
		super(rule.getRuleName() + "FCSSyncRunnerFeeder");
		_rule = rule;
		_syncControl = syncControl;
	}

	@Override
	public void run() {
		FCSSyncLogger.log(_rule, "SyncRunner feeder starting");
		//
		// Retard the start as requested
		//
		boolean loop = true;

		int retardTime = _rule.getRetard();
		if (retardTime > 0) {
			FCSSyncLogger.log(_rule, "SyncRunner feeder retarded start " + retardTime + " seconds");
			try {
				// The retard is given in seconds; an interruption only logs and feeding still
				// starts.
				Thread.sleep(retardTime * 1000);
			} catch (InterruptedException e) {
				FCSSyncLogger.log(_rule, "SyncRunner feeder retarded start interrupted");
			}
		}

		//
		// Start the runners
		//
		_rule.setupRunners(_syncControl);
		FCSSyncLogger.log(_rule, "SyncRunner feeder starting file fetching");

		FcsSyncServerAbstraction abstraction = null;
		try {
			abstraction = _syncControl.createContext("FCSSyncServerRunnerFeeder") ;
			_rule.setLastRunDate (abstraction, Calendar.getInstance());
			abstraction.getFCSAbstraction().start(false); 
			
			if (!FCSPingCheck.checkFCS(abstraction.getFCSAbstraction(), _rule.getFlow())) {
				FCSSyncLogger.log(3, _rule, "Skipping as FCS is down");
				// A null file reports a rule-level failure; the finally block still ends the feed
				// and unregisters the feeder.
				_rule.notifyerror(null);			
				return;
			}   		

			int fetchSize = FETCH_PAGE_SIZE;			
			// Fetch un-sync logical files corresponding to the rules
			Iterator<LogicalFile> fileIterator = _rule.getIterator(abstraction);
			
			long start = System.currentTimeMillis();

			while (loop) {
				//
				// Wait until sync queue have place to put new file
				//
				if (_rule.IsSyncQueueFilled()) {
					FCSSyncLogger.log(_rule, "Sync queue is filled feeder sleeps "+ (_feederSleepLen / 1000) +"s");
					try {
						Thread.sleep(_feederSleepLen);
					} catch (InterruptedException e) {
						// An interrupt stops feeding; the continue then exits because loop is
						// false.
						loop = false;
					}
					continue;
				}

				int k = 0;
				ArrayList<BUS2Sync> subList = new ArrayList<BUS2Sync>(fetchSize);
				long fetchStart = System.currentTimeMillis();

				// For 2500 files the pages hold 1000, 1000 and 500 entries. For exactly 2000, a
				// third, empty page is dispatched before the loop stops.
				while (subList.size() < fetchSize && fileIterator.hasNext()) {

					LogicalFile logicalFile = fileIterator.next();
					k++;
					BUS2Sync bus2Sync = new  BUS2Sync(logicalFile, _rule);
					subList.add(bus2Sync);
				}		

				long fetchEnd = System.currentTimeMillis();
				FCSSyncLogger.log(_rule, "Fetching "+subList.size()+" bus2sync took "+(fetchEnd - fetchStart) + " ms");
				// a partial page means the iterator is exhausted
				loop =  ( k == fetchSize);
				_rule.dispatchBus2Sync(subList, _syncControl);
				subList = null;	
				
				long feedEnd = System.currentTimeMillis();
				// Measured from the start of feeding, so each log line shows the cumulative time.
				FCSSyncLogger.log(_rule,"Feeding took " + (feedEnd - start) + " ms");
			} 

		} catch (Exception e) {
			FCSSyncLogger.log(_rule, e);
		} finally {
			_rule.dispatchFeedEnd();
			_syncControl.unsetRuleFeed(_rule);
			
			// If createContext threw, abstraction is null and the resulting exception is caught
			// and logged here.
			try {
				abstraction.getFCSAbstraction().commit();
				abstraction.close();
			} catch (Exception e) {
				FCSSyncLogger.log(e);
			}			
		}
		FCSSyncLogger.log(_rule, "SyncRunner feeder ending");
	}
}
