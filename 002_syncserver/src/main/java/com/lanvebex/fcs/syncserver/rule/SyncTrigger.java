/*
 * Holds the last start and finish dates that a rule records. Subclasses decide readiness for a
 * flow through the service, and supply a display string, type, value and a copy.
 */
package com.lanvebex.fcs.syncserver.rule;

import com.lanvebex.fcs.syncserver.FCSSyncFlow;
import com.lanvebex.fcs.syncserver.FcsSyncServerAbstraction;

import java.util.Calendar;

public abstract class SyncTrigger {

	protected Calendar _LastRunDate;
	protected Calendar _LastFinishedRunDate;
	
	public abstract String getTrigger();
	public abstract boolean isReadyToRun(FcsSyncServerAbstraction bussvc, FCSSyncFlow flow) throws Exception;

	public void setLastRunDate(Calendar c){
		this._LastRunDate=c;
	}

	public Calendar getLastRunDate(){
		return this._LastRunDate;
	}
	
	public void setLastFinishedRunDate(Calendar c){
		this._LastFinishedRunDate=c;
	}

	public Calendar getLastFinishedRunDate(){
		return _LastFinishedRunDate;
	}

	public abstract SyncTrigger copy();
	public abstract String getType();
	public abstract String getValue();
}
