/*
 * Keeps one reference-counted Lockable per BUS2Sync ID, so every sync of the same file shares one
 * lock and one failure counter. An entry leaves the map when its count drops to zero and it has no
 * recorded failure.
 */
package com.lanvebex.fcs.syncserver.lock;

import com.lanvebex.fcs.syncserver.filemdaccess.BUS2Sync;

import java.util.HashMap;

public class LockMgr {
	private HashMap<String, Lockable> oidHash = new HashMap<String, Lockable>();

	synchronized Lockable _impl_get(final String oid, final boolean autocreate) {
		Lockable lockable = oidHash.get(oid);
		if (lockable == null) {

			if (!autocreate)
				return null;

			lockable = new Lockable(this, oid);

			// The lookup above found nothing under the same monitor, so any earlier mapping here
			// would mean the map is inconsistent.
			if (null != oidHash.put(oid, lockable)) {
				throw new RuntimeException("internal error");
			}
		}
		lockable.refCount++;
		return lockable;
	}

	synchronized void _impl_addref(final Lockable lockable) {
		lockable.refCount++;
	}

	synchronized void _impl_release(final Lockable lockable) {
		lockable.refCount--;
		if (lockable.refCount <= 0) {
			// Keep lockable in cache if a failure has occurred
			if (lockable.failureCount <= 0) {
				oidHash.remove(lockable.OID);
			}
		}
	}

	public Lockable get(final BUS2Sync bus2sync) {
		return _impl_get(bus2sync.getID(), true);
	}

	public Lockable get(final BUS2Sync bus2sync, final boolean autocreate) {
		return _impl_get(bus2sync.getID(), autocreate);
	}	
}
