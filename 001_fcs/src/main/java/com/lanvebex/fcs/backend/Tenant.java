package com.lanvebex.fcs.backend;

/**
 * One tenant; name and id are each unique.
 */
public class Tenant {
	
	// Unique Name
	public String name;
	
	// Uid unique
	public String id;
	
	public boolean active;
}
