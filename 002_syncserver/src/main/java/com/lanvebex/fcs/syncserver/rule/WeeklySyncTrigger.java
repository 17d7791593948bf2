package com.lanvebex.fcs.syncserver.rule;

import com.lanvebex.fcs.syncserver.FCSSyncFlow;
import com.lanvebex.fcs.syncserver.FcsSyncServerAbstraction;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Fires once per week, on the day of week of _time, inside the window from
 * SyncTimeTrigger.isReadyToRun.
 */
public class WeeklySyncTrigger extends SyncTimeTrigger{

	final static String TYPE="weekly";
	final static String dfStr="EEEEEE HH:mm";
	final static SimpleDateFormat simpleDayHourFormat =  new SimpleDateFormat("EEEEEE HH:mm"); 
	

	public WeeklySyncTrigger(Calendar synctime,int rulesCheckRate){
		super(synctime,rulesCheckRate);
	}

	public static synchronized DateFormat[] getSupportedDateformats(Locale l) {
		DateFormat[] dtFmt= new  DateFormat[1];		

		if(l==null)
			dtFmt[0]=(DateFormat) simpleDayHourFormat.clone();
		else
			dtFmt[0]=new SimpleDateFormat(dfStr,l);	
		return dtFmt;
	}


	public String getSyncTimeStr(){
		// the shared formatter is used under its own lock; callers of getSupportedDateformats get a copy
		synchronized (simpleDayHourFormat) {
			return simpleDayHourFormat.format(this._time.getTime());
		}
	}
	

	@Override
	public boolean isReadyToRun(FcsSyncServerAbstraction bussrv,FCSSyncFlow flow){
		Calendar now = Calendar.getInstance();
		// WEEK_OF_YEAR and its week year are compared, so the same week number in a later year runs
		// again. Week numbering depends on the default locale.
		if(null!=_LastRunDate){
			int lastrunWeek=_LastRunDate.get(Calendar.WEEK_OF_YEAR);
			int currentWeek = now.get(Calendar.WEEK_OF_YEAR);
			if(currentWeek == lastrunWeek && now.getWeekYear() == _LastRunDate.getWeekYear()){
				return false;
			}		
		}

		int today=now.get(Calendar.DAY_OF_WEEK);
		int ruleDay=_time.get(Calendar.DAY_OF_WEEK);
		if(today != ruleDay){
			return false;
		}
		else
			return super.isReadyToRun(now);
	}
	
	public String getTrigger(){
		StringBuffer sb=new StringBuffer();
		sb.append(TYPE);
		sb.append(" ");
		sb.append(this.getSyncTimeStr());
		return sb.toString();
	}
	
	public SyncTrigger copy() {
		return new WeeklySyncTrigger(this._time,this._rulesCheckRate);
	}
	public String getType() {
		return TYPE;
	}
}
