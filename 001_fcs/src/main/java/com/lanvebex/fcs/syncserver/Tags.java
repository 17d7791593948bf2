/*
 * Shared name strings: the rule type and policy and the rule attributes for trigger, last start
 * and end, last-run and total file counts and sizes, and concurrency. It also holds the sync-rule
 * type and its store, source and destination locations, and filter type and value.
 */
package com.lanvebex.fcs.syncserver;

public interface Tags{

	//Rule properties
	public final static String Rule_Policy = "FCSSyncServerRulePolicy";
	/**
	 * Each attribute name is the type name, a dot and the attribute.
	 */
	public final static String Rule_Type = "FCSSyncServerRule";
	public final static String Rule_Attribute_triggerType = "FCSSyncServerRule.triggerType";
	public final static String Rule_Attribute_triggerValue = "FCSSyncServerRule.triggerValue";
	public final static String Rule_Attribute_lastStart = "FCSSyncServerRule.lastStart";
	public final static String Rule_Attribute_lastEnd = "FCSSyncServerRule.lastEnd";
	public final static String Rule_Attribute_lastRun_NBFile = "FCSSyncServerRule.lastRun_NBFile";
	public final static String Rule_Attribute_lastRun_Size = "FCSSyncServerRule.lastRun_Size";
	/**
	 * Same counters as the lastRun_ pair, under total_ names.
	 */
	public final static String Rule_Attribute_total_NBFile = "FCSSyncServerRule.total_NBFile";
	public final static String Rule_Attribute_total_Size = "FCSSyncServerRule.total_Size";
	public final static String Rule_Attribute_Concurrency = "FCSSyncServerRule.concurrency";

	
	//SyncRule properties
	public final static String SyncRule_Type = "FCSSyncServerSyncRule";
	/**
	 * Sync-rule attributes follow the same prefix pattern under their own type name.
	 */
	public final static String SyncRule_Attribute_Store = "FCSSyncServerSyncRule.store";
	public final static String SyncRule_Attribute_locationSrc = "FCSSyncServerSyncRule.locationSource";
	public final static String SyncRule_Attribute_locationDst = "FCSSyncServerSyncRule.locationDestination";
	public final static String SyncRule_Attribute_filterType = "FCSSyncServerSyncRule.filterType";
	public final static String SyncRule_Attribute_filterValue = "FCSSyncServerSyncRule.filterValue";
	
}
