/*
 * Defines the shared base of a sync rule: its name, trigger, concurrency, database flag and id,
 * and per-run counters. Subclasses decide readiness and supply import properties. Run dates live
 * on the trigger. When isDb is set, they are also written through the service under this rule's
 * id. execImport takes the subclass's property map, adds the trigger type, trigger value and
 * concurrency, and hands it to the service.
 */
package com.lanvebex.fcs.syncserver.rule;

import com.lanvebex.fcs.syncserver.FcsSyncServerAbstraction;
import com.lanvebex.fcs.syncserver.IFCSSyncLoggable;
import com.lanvebex.fcs.syncserver.Tags;

import java.util.Calendar;
import java.util.Map;

public abstract class FCSRule implements IFCSSyncLoggable,Tags {

	protected String _name = null;
	protected boolean _zipStreams;
	protected int _concurrency;
	
	protected SyncTrigger _trigger = null;
	protected boolean isDb = false;
	protected String id = null;
	
    protected  long currentFileCount = 0;
    protected  long currentFileSize = 0;
    //for global iterative statistics
    protected  long totalFileCount = 0;
    protected  long totalFileSize = 0;
    protected  long currentErrorCount = 0;
    
	public FCSRule(String rulename,SyncTrigger trigger, int concurrency,boolean isDb, String id){
		this._name = rulename;
		this._trigger = trigger;
		this._concurrency = concurrency;
		this.isDb=isDb;
		this.id = id;
	}
	
	/**
	 * Copies settings from another rule but keeps the same trigger object, so run dates set
	 * through either rule are seen by both. The counters start again at zero.
	 */
	public FCSRule(FCSSyncRule rule){
		this._name = rule._name;
		this._zipStreams = rule._zipStreams;
		this._concurrency = rule._concurrency;
		this._trigger = rule._trigger;
		this.isDb=rule.isDb;
	}
	
	public boolean doZipStreams(){
		return this._zipStreams;
	}
	
	public void setZipStreams(boolean zipstreamsparam){
		this._zipStreams=zipstreamsparam;
	}
	
	public int getConcurrency(){
		return this._concurrency;
	}
	
	public abstract boolean isReadyToRun(FcsSyncServerAbstraction bussvc) throws Exception;
	
	public String getRuleName(){
		return this._name;
	}

	public void setName(String s){
		this._name=s;
	}
	public SyncTrigger getTrigger(){
		return this._trigger;
	}
	
	/**
	 * Needs a non-null trigger.
	 */
	public String getTriggerName(){
		return this._trigger.getTrigger();
	}
	
	/**
	 * The service write comes first. If it throws, the trigger's own date is left unchanged.
	 */
	public void setLastRunDate(FcsSyncServerAbstraction bussvc,Calendar date) throws Exception{
		if(isDb)
			bussvc.setLastRunDate(id,date);
		this._trigger.setLastRunDate(date);
		
	}
	
	/**
	 * Same order as setLastRunDate, but nothing here declares a checked exception.
	 */
	public void setLastFinishedRunDate(FcsSyncServerAbstraction bussvc,Calendar date) {
		if(isDb)
			bussvc.setLastFinishedRunDate(id,date);
		this._trigger.setLastFinishedRunDate(date);
	}
	
	public Calendar getLastRunDate(){
		return this._trigger.getLastRunDate();
	}
	
	public Calendar getLastFinishedRunDate(){
		return this._trigger.getLastFinishedRunDate();
	}
	
	public abstract boolean isRuleStillProcessed();

	public abstract String getBusType();
	public long getCurrentErrorCount() {
		return currentErrorCount;
	}
	public long getCurrentFileSize() {
		return currentFileSize;
	}
	
	public long getCurrentFileCount() {
		return currentFileCount;
	}

	public abstract Map<String, String> getImportProperties();
	
	/**
	 * getImportProperties must return a map that can be changed. Any subclass entry under the same
	 * three keys is overwritten here.
	 */
	public void execImport(FcsSyncServerAbstraction bussvc) throws Exception{
		Map<String, String> params = getImportProperties();
		params.put("FCSSyncServerRule.triggerType", this.getTrigger().getType());
		params.put("FCSSyncServerRule.triggerValue", this.getTrigger().getValue());
		params.put("FCSSyncServerRule.concurrency", Integer.toString(this.getConcurrency()));
		bussvc.execImport(params);
	}
}
