package com.lanvebex.fcs.syncserver.rule;

import com.lanvebex.fcs.syncserver.FCSSyncFlow;
import com.lanvebex.fcs.syncserver.FcsSyncServerAbstraction;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Fires once per calendar month, on the day of month of _time, inside the window set by
 * SyncTimeTrigger.isReadyToRun.
 */
public class MonthlySyncTrigger extends SyncTimeTrigger{
	
	final static String TYPE="monthly";
	private static String dfStr="dd HH:mm";
	/**
	 * This formatter is shared and SimpleDateFormat is not thread-safe, so it is only used under
	 * its own lock; callers get a copy of it.
	 */
	private static final SimpleDateFormat simpleDayInMonthHour =  new SimpleDateFormat(dfStr); 
	public MonthlySyncTrigger(Calendar syncTime,int rulesCheckRate) {
		super(syncTime,rulesCheckRate);
	}

	public static synchronized DateFormat[] getSupportedDateformats(Locale l) {
		DateFormat[] dtFmt= new  DateFormat[1];		

		if(l==null)
			dtFmt[0]=(DateFormat) simpleDayInMonthHour.clone();
		else
			dtFmt[0]=new SimpleDateFormat(dfStr,l);	
		return dtFmt;
	}

	public String getSyncTimeStr(){
		synchronized (simpleDayInMonthHour) {
			return simpleDayInMonthHour.format(this._time.getTime());
		}
	}

	public boolean isReadyToRun(FcsSyncServerAbstraction bussrv,FCSSyncFlow flow)throws Exception{
		Calendar now = Calendar.getInstance();
		// The month and the year are compared, so a rule last run in May of one year fires in May
		// of the next.
		if(null!=_LastRunDate){
			int lastrunmonth=_LastRunDate.get(Calendar.MONTH);
			int currentMonth = now.get(Calendar.MONTH);
			if(currentMonth == lastrunmonth && now.get(Calendar.YEAR) == _LastRunDate.get(Calendar.YEAR)){
				return false;
			}		
		}

		int today=now.get(Calendar.DAY_OF_MONTH);
		int ruleDay=_time.get(Calendar.DAY_OF_MONTH);
		if(today != ruleDay){
			return false;
		}
		else
			return isReadyToRun(now);
	}
	public String getTrigger(){
		StringBuffer sb=new StringBuffer();
		sb.append(TYPE);
		sb.append(" ");
		sb.append(this.getSyncTimeStr());
		return sb.toString();
	}

	public SyncTrigger copy() {
		return new MonthlySyncTrigger(this._time,this._rulesCheckRate);
	}
	public String getType() {
		return TYPE;
	}
}
