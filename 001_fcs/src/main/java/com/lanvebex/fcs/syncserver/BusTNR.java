package com.lanvebex.fcs.syncserver;

/**
 * Immutable holder for a business object's type, name and revision, which only this package can
 * construct.
 */
public final class BusTNR {
	private String _type;
	private String _name;
	private String _revision;
	
	BusTNR(String t,String n,String r){
		_type = t;
		_name = n;
		_revision = r;
	}
	
	public final String getType() {
		return _type;
	}
	
	public final String getName() {
		return _name;
	}
	
	public final String getRevision() {
		return _revision;
	}

}
