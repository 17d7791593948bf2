/*
 * Identifies one replication route, made of a store with source and destination locations, and
 * serves as a hash-map key. Equality and the hash code use all three names, and Check rejects
 * blank ones.
 */
package com.lanvebex.fcs.syncserver.rule;

/*
 * A synchronisation flow to apply for a store,
 * from a source location to a destination location.
 */
public final class FCSSyncFlow {
	public final String  _store;
	/**
	 * Source and dest are public and mutable; changing either while the flow is a map key changes
	 * its hash code.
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
	public FCSSyncFlow(String theStore,String theSource,String theDest) {
		super();
		_store = theStore;
		_source = theSource;
		_dest = theDest;
	}

	@Override
	public int hashCode() {

		// All three fields must be non-null here and in equals, or a NullPointerException is
		// thrown.
		return 7 * _store.hashCode()+11 * _source.hashCode() + 13 * _dest.hashCode();
	}

	@Override
	public boolean equals(Object thatObject) {
		if (thatObject instanceof FCSSyncFlow) {
			FCSSyncFlow that = (FCSSyncFlow) thatObject;
			return (this._store.equals(that._store))&&(this._source.equals(that._source)) && (this._dest.equals(that._dest));
		} else {
			return false;
		}
	}
	@Override
	public String toString() {
		StringBuffer aBuff=new StringBuffer(20);
		aBuff.append("flow from "+_source+" to "+_dest);
		return aBuff.toString();
	}

	/**
	 * Trims before the length test, so names made only of whitespace are rejected, unlike in
	 * SyncView.Check.
	 */
	public void Check() {
		if((_store==null)||(_store.trim().length()==0)||
				(_source==null)||(_source.trim().length()==0)||
				(_dest==null)||(_dest.trim().length()==0)) {
			throw new IllegalArgumentException("Invalid SyncRule");
		}	
	}
}
