/*
 * Value object that names a store plus the source and destination of a sync; equals and hashCode
 * let it serve as a map key, as in predictive fetcher results.
 */
package com.lanvebex.fcs.syncserver;

/**
 * Parameters needed for a synchronization of a file, except the Logical file
 *
 */
public final class FCSSyncFlow {
	public final String _store;
	/**
	 * Source and destination are part of hashCode and equals, so change them only while the flow
	 * is not stored as a hash key.
	 */
	public String _source;
	public String _dest;

	public String getStore() {
		return _store;
	}
	
	public String getSource() {
		return _source;
	}
	
	public String getDest() {
		return _dest;
	}

	public FCSSyncFlow(String _store, String _source, String _dest) {
		this._store = _store;
		this._source = _source;
		this._dest = _dest;
	}
	
	public int hashCode() {
		// Requires all three fields to be non-null, as equals does.
		return _store.hashCode()*7+_source.hashCode()*11+_dest.hashCode()*13;
	}
	
	public boolean equals(Object obj) {
		if (obj instanceof FCSSyncFlow) {
			FCSSyncFlow other = (FCSSyncFlow)obj;
			if (_store.equals(other._store) && _source.equals(other._source) && _dest.equals(other._dest)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The store is left out of this text.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer(20);
		buf.append("flow from "+_source+" to "+_dest);
		return buf.toString();
	}
}
