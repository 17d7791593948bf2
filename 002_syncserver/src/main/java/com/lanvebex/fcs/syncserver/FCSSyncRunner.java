package com.lanvebex.fcs.syncserver;

import com.lanvebex.fcs.backend.FcsCheckoutHandler;
import com.lanvebex.fcs.backend.ProbeBackend;
import com.lanvebex.fcs.backend.model.LogicalFile;
import com.lanvebex.fcs.syncserver.filemdaccess.BUS2Sync;
import com.lanvebex.fcs.syncserver.lock.LockMgr;
import com.lanvebex.fcs.syncserver.rule.FCSSyncRule;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * FCSSyncRunner are in charge of executing the synchronization of a rule 
 * When fast sync is on, files are packed within the syncMaxFile and SyncMaxSize parameters
 * and replicated together; otherwise files are synchronized one by one.
 */
public class FCSSyncRunner  extends Thread {
	private final FCSSyncRule _rule;
	private volatile boolean _onSync;
	private final FCSSyncControl _control;
	
	
	public FCSSyncRunner(FCSSyncRule rule, FCSSyncControl control) {
		_rule = rule;
		_control = control;
		_onSync = false;
	}
	
	/**
	 * maxSize is in megabytes; for example, 100 becomes 104857600 bytes.
	 */
	public void runMulti(FcsSyncServerAbstraction abstraction, int maxFile, long maxSize) {
		FCSSyncLogger.log("packed sync starting on " + _rule.getFlow().toString());
		long maxSizeBytes = maxSize * 1024 * 1024;

		boolean finish = false;

		LockMgr lockMgr = _control.getLockMgr();

		ArrayList<BUS2Sync> todoFiles = new ArrayList<>();
		ArrayList<BUS2Sync> failedFiles = new ArrayList<>();

		try {

			// Each outer iteration builds one pack of locked tasks and replicates that pack as a
			// single unit.
			while (!finish) {

				ArrayList<BUS2Sync> packFiles = new ArrayList<BUS2Sync> (maxFile);

				long packSize = 0;		
				boolean packend = false;
				boolean slowDown = false;

				while (!packend) {
					//
					// Get Direct Sync Task to be processed
					//
					BUS2Sync task = _rule.pop();
					// An empty queue ends the run only when no lock-deferred tasks are waiting;
					// otherwise those tasks are requeued and the runner sleeps before retrying
					// them.
					if (task == null) {
						//
						// No more task to process
						//

						if (todoFiles.size() == 0) {
							//
							// if nothing is in todo list finish the bulk
							//
							finish = true;
							packend = true;
						} else {
							//
							// Some tasks have not been processed on rerun
							// just finished the bulk
							//
							for (int i = 0; i < todoFiles.size(); i++) {
								BUS2Sync retryTask = todoFiles.get(i);
								_rule.push(retryTask);
							}

							todoFiles.clear();

							packend = true;
							slowDown = true;
						}

						continue;
					}

					// A task locked elsewhere is put aside rather than waited on, so the tasks
					// that can be locked still get packed.
					if (!task.lockTry(lockMgr)) {
						//
						// Task already locked, just push it to the todo list
						//
						FCSSyncLogger.log(task, "Already Locked add it to rery list");
						todoFiles.add(task);
					} else {
						//
						// if task locked add it to bulk and update indicators
						//
						_onSync = true;

						packSize += task.getFileSize();


						packFiles.add(task);

						//
						// check if bulk need to be finished 
						//
						packend = packSize >= maxSizeBytes || packFiles.size() >= maxFile;
					}
				}
				if (packFiles.size() > 0) {
					try {
						FCSSyncLogger.log("Packed replication for " + packFiles.size() + " files "+ _rule.getFlow().toString());

						failedFiles.addAll(syncList(abstraction, packFiles, lockMgr));
					} finally {
						// close all bus object of delivered files
						for (BUS2Sync task : packFiles) {
							// Every packed task is unlocked and released, even if syncList throws.
							task.unlock (lockMgr);
							task.release(lockMgr);
						}
						_onSync = false;
					}
				}
				if (slowDown){
					slowDown = false;
					Thread.sleep(3000);
				}
			}
			
			// The pause comes before the one-by-one retry of tasks that failed during packed
			// replication.
			if (!failedFiles.isEmpty()) 
				Thread.sleep(3000);
			
			// retry the files that failed during packed replication, each under its lock again
			for (BUS2Sync task : failedFiles) {
				task.lock(lockMgr);
				try {
					task.doSync (abstraction, false);
					notifySyncDone (task, lockMgr);
				} catch (Exception e) {
					notifySyncError (task, lockMgr, e);
				}
				finally {
					task.unlock(lockMgr);
					task.release(lockMgr);
				}
			}

		}
		catch (InterruptedException ee) {
			FCSSyncLogger.log(3, "FCSSyncRunner interrupted");
		}
	}
	
	/**
	 * Handles one task at a time, using a blocking lock, unlike the lockTry used in runMulti.
	 */
	public void runMono(FcsSyncServerAbstraction abstraction) {
		BUS2Sync task = null;
		LockMgr lockMgr = _control.getLockMgr();
		try {
			while ((task = _rule.pop()) != null) {
				_onSync = true;
				task.lock(lockMgr);
				
				boolean isUseStreams = task.getRule().doZipStreams();		

				try {
					task.doSync (abstraction, isUseStreams);
					notifySyncDone (task, lockMgr);
				} catch (Exception e) {
					notifySyncError (task, lockMgr, e);
				}
				finally {
					task.unlock(lockMgr);
					task.release(lockMgr);
					_onSync = false;
				}
			}
		}
		catch (InterruptedException ee) {
			FCSSyncLogger.log(3, "FCSSyncRunner interrupted");
		}
	}
	
	@Override
	public void run() {
		
		FCSSyncLogger.log( _rule , "starting synchronization");
		
		
		try (FcsSyncServerAbstraction abstraction = _control.createContext("FCSSyncServerRunner")) {			
			// Setting the FCSFORCEDISABLEBUCKET environment variable to any value forces
			// one-by-one sync even when fast sync is on.
			if (abstraction.getFCSAbstraction().isFastSyncOn()  && System.getenv("FCSFORCEDISABLEBUCKET") == null)  {
				runMulti(abstraction, abstraction.getFCSAbstraction().getSyncMaxFile(), abstraction.getFCSAbstraction().getSyncMaxSize());
			} else {
				runMono(abstraction);
			}
			// Not called if the sync throws; in that case the exception is only logged.
			notifySyncEnd (_rule, abstraction);
			
		} catch (Exception e) {
			FCSSyncLogger.log(e);
		}
		FCSSyncLogger.log("Sync stopping on " + _rule.getFlow().toString());
	}
	
	public boolean isRuleStillProcessed() {
		return _onSync;
	}

	/**
	 * Returns only the tasks that failed both the bulk replication and the individual retry; an
	 * empty list means every task succeeded.
	 */
	private ArrayList<BUS2Sync> syncList(FcsSyncServerAbstraction abstraction, ArrayList<BUS2Sync> bulkBus2Sync, LockMgr lockMgr) {
		ArrayList<BUS2Sync> failedFiles = new ArrayList<BUS2Sync>(bulkBus2Sync.size());

		ArrayList<LogicalFile> lfs = new ArrayList<>(bulkBus2Sync.size());
		for (BUS2Sync aBUS : bulkBus2Sync) {
			lfs.add(aBUS.getLogicalFile());
		}

		try {
			ProbeBackend probe = new ProbeBackend(abstraction.getFCSAbstraction(), "FCSSyncServer multi sync");
			// One bulk replication covers all files in the pack; any exception makes every file in
			// the pack retry individually.
			FcsCheckoutHandler.doReplication(abstraction.getFCSAbstraction(), lfs, _rule.getDestName() , probe, null);
			for (BUS2Sync aBus2sync : bulkBus2Sync) {
				//
				// Success push it to queue
				//
				notifySyncDone (aBus2sync, lockMgr);
			}
		} catch (Exception e) {
			//
			// Failure sync one by one to get failed files if any
			//
			for (BUS2Sync aBus2sync : bulkBus2Sync) {
				try {
					aBus2sync.doSync(abstraction, false);
					//
					// Success push it to queue 
					//
					notifySyncDone (aBus2sync, lockMgr);
				} catch (Exception e2) {
					//
					// Keep failed for more visibility (and processing)
					//
					failedFiles.add (aBus2sync);
				}
			}
		}

		return failedFiles;
	}
	
	public void notifySyncError(BUS2Sync bus2Sync, LockMgr lockMgr, Exception e) {
		bus2Sync.registerFailure(lockMgr);
		_rule.notifyerror(bus2Sync);  
		FCSSyncLogger.log(bus2Sync, e);
	}

	public void notifySyncDone(BUS2Sync bus2Sync, LockMgr lockMgr) {
		bus2Sync.registerSuccess(lockMgr);

		_rule.notifydone(bus2Sync);
		FCSSyncLogger.log(bus2Sync, "synchronized");
	}

	public void notifySyncEnd(FCSSyncRule rule, FcsSyncServerAbstraction abstraction) {
		rule.setLastFinishedRunDate (abstraction, Calendar.getInstance());
		_rule.notifySyncEnd(abstraction);

		FCSSyncLogger.log(rule, "synchronization end");
	}
}
