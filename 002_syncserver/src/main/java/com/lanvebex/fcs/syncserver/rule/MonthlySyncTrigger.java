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
	 * This formatter is shared and SimpleDateFormat is not thread-safe. Its uses here are
	 * synchronized methods, but the locks differ: the static one on the class and the instance one
	 * on the trigger.
	 */
	private static final SimpleDateFormat simpleDayInMonthHour =  new SimpleDateFormat(dfStr); 
	public MonthlySyncTrigger(Calendar syncTime,int rulesCheckRate) {
		super(syncTime,rulesCheckRate);
	}

	public static synchronized DateFormat[] getSupportedDateformats(Locale l) {
		DateFormat[] dtFmt= new  DateFormat[1];		

		if(l==null)
			dtFmt[0]=simpleDayInMonthHour;
		else
			dtFmt[0]=new SimpleDateFormat(dfStr,l);	
		return dtFmt;
	}

	public synchronized String getSyncTimeStr(){
		return simpleDayInMonthHour.format(this._time.getTime());
	}

	public boolean isReadyToRun(FcsSyncServerAbstraction bussrv,FCSSyncFlow flow)throws Exception{
		Calendar now = Calendar.getInstance();
		// Only the month number is compared, not the year. A rule last run in May of one year will
		// not fire in May of the next.
		if(null!=_LastRunDate){
			int lastrunmonth=_LastRunDate.get(Calendar.MONTH);
			int ninth = now.get(Calendar.MONTH);
			if(ninth == lastrunmonth){
				return false;
			}		
		}

		int nintDay=now.get(Calendar.DAY_OF_MONTH);
		int dayhour=_time.get(Calendar.DAY_OF_MONTH);
		if(nintDay != dayhour){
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
		SyncTrigger trig = new MonthlySyncTrigger(this._time,this._rulesCheckRate);
		return trig;
	}
	public String getType() {
		return TYPE;
	}
}
