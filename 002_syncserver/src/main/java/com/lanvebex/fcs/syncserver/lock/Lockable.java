package com.lanvebex.fcs.syncserver.lock;

public class Lockable {
	final LockMgr lockMgr;
	int refCount = 0;
	int failureCount = 0;
	final String OID;
	private Thread lockOwner = null;

	Lockable(final LockMgr lockMgr, final String oid) {
		this.OID = oid;
		this.lockMgr = lockMgr;
	}

	/**
	 * When this is the last reference and a failure is recorded, the count is left at 1 rather
	 * than dropped. The entry therefore stays cached until a later success.
	 */
	public void release() {
		// Keep lockable in memory if there was a recent failure
		// and the lockable is about to be totally released
		if ((this.refCount == 1) && (this.failureCount > 0)) {
			return;
		}
		this.lockMgr._impl_release(this);
	}

	/**
	 * Blocks until the lock is free; unlock() calls notifyAll to wake waiters so they can try
	 * again. Other threads are waiting on this same monitor.
	 */
	public synchronized void lock() throws InterruptedException {
		while (true) {
			if (this.lockTry())
				return;
			wait();
		}
	}

	public synchronized void unlock() {
		// Only the thread owning the lock can unlock it. All waiting
		// threads are notified on a change of the lock state.
		if (lockOwner != Thread.currentThread())
			return;

		lockOwner = null;
		this.notifyAll();
	}

	// Register a failure in the lockable
	public synchronized void registerFailure() {
		failureCount++;
	}

	// Register a success in the lockable, resetting the failure count
	public synchronized void registerSuccess() {
		failureCount = 0;
	}

	// Returns the number of failures since the last success
	public synchronized int getFailureCount() {
		return failureCount;
	}

	public synchronized boolean lockTry() {
		if (lockOwner != null)
			return false;

		lockOwner = Thread.currentThread();
		return true;

	}
}
