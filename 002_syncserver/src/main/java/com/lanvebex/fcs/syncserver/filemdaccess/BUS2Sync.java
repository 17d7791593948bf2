package com.lanvebex.fcs.syncserver.filemdaccess;

import com.lanvebex.fcs.backend.FcsCheckoutHandler;
import com.lanvebex.fcs.backend.ProbeBackend;
import com.lanvebex.fcs.backend.model.LogicalFile;
import com.lanvebex.fcs.syncserver.FcsSyncServerAbstraction;
import com.lanvebex.fcs.syncserver.IFCSSyncLoggable;
import com.lanvebex.fcs.syncserver.lock.LockMgr;
import com.lanvebex.fcs.syncserver.lock.Lockable;
import com.lanvebex.fcs.syncserver.rule.FCSSyncRule;

import java.util.ArrayList;

/**
 * This object is used as metadata to the LF sync. In addition to the LF, it adds
 * the information of the rule that will be use to sync it.
 * 
 */
public class BUS2Sync implements IFCSSyncLoggable {
	private final LogicalFile _lf;
	private final FCSSyncRule _rule;

	public BUS2Sync(final LogicalFile lf, final FCSSyncRule rule) {
		this._lf = lf;
		this._rule = rule;
	}

	// Creates an empty entry without a logical file
	public BUS2Sync(final FCSSyncRule rule, final int lfNumber) {
		this._lf = null;
		this._rule = rule;
	}

	public FCSSyncRule getRule() {
		return _rule;
	}

	/**
	 * Returns -1 for an entry built without a logical file, so callers can tell it apart from a
	 * zero-byte file.
	 */
	public long getFileSize() {
		return (_lf != null) ? _lf.size : -1;
	}

	public boolean isEmpty() {
		return _lf == null;
	}

	/**
	 * Dereferences _lf, so an empty entry cannot be printed this way.
	 */
	@Override
	public String toString() {
		final StringBuffer buf = new StringBuffer(30);
		buf.append("BUS2Sync(");
		buf.append(_lf.toLightString());
		buf.append(";");
		buf.append(_rule.getFlow()._store);
		buf.append(":");
		buf.append(_rule.getFlow()._source);
		buf.append("->");
		buf.append(_rule.getFlow()._dest);
		buf.append(")");
		return buf.toString();
	}

	public String toLogString() {
		return this.toString();
	}

	/**
	 * Replicates only this one logical file to the rule's destination. The ignoreLock flag is not
	 * read here, so callers must take any lock themselves.
	 */
	public void doSync(final FcsSyncServerAbstraction abstraction, final boolean ignoreLock) throws Exception {
		final ArrayList<LogicalFile> fileList = new ArrayList<LogicalFile>(1);

		fileList.add(_lf);
		final ProbeBackend probe = new ProbeBackend(abstraction.getFCSAbstraction(), "FCSSyncServer mono sync");
		FcsCheckoutHandler.doReplication(abstraction.getFCSAbstraction(), fileList, _rule.getDestName(), probe, null);
	}

	/**
	 * Each get() below adds a reference, so every lock, unlock or register call leaves the count
	 * raised unless release is also called.
	 */
	public void release(final LockMgr lockMgr) {
		final Lockable lockable = lockMgr.get(this);
		lockable.release();
	}

	public void lock(final LockMgr lockMgr) throws InterruptedException {
		final Lockable lockable = lockMgr.get(this);
		lockable.lock();
	}

	public void unlock(final LockMgr lockMgr) {
		final Lockable lockable = lockMgr.get(this);
		lockable.unlock();
	}

	// Remember that there was a failure for that BUS2Sync
	public synchronized void registerFailure(final LockMgr lockMgr) {
		final Lockable lockable = lockMgr.get(this);
		lockable.registerFailure();
	}

	// Remember that there was a success for that BUS2Sync
	public synchronized void registerSuccess(final LockMgr lockMgr) {
		final Lockable lockable = lockMgr.get(this);
		lockable.registerSuccess();
	}

	// Return the number of failures since last success
	public synchronized int getFailureCount(final LockMgr lockMgr) {
		// Passes autocreate=false so that asking for the count never creates and caches a new
		// entry; an unknown file reports 0.
		final Lockable lockable = lockMgr.get(this, false);
		int count = 0;
		if (lockable != null) {
			count = lockable.getFailureCount();
		}
		return count;
	}

	/**
	 * Never blocks: returns false at once if another thread holds the lock, unlike lock().
	 */
	public boolean lockTry(final LockMgr lockMgr) {
		final Lockable lockable = lockMgr.get(this);
		return lockable.lockTry();
	}

	/**
	 * The file ID is the key LockMgr uses, so two entries for the same file share one Lockable.
	 * This throws on an empty entry.
	 */
	public String getID() {
		return this._lf.fileID;
	}

	public LogicalFile getLogicalFile() {
		return this._lf;
	}
}
