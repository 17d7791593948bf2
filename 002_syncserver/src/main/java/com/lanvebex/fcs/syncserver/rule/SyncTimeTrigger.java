/*
 * Base for triggers that fire at a time of day. isReadyToRun(Calendar) moves the current date to
 * the stored hour, minute and second. It returns true only when now is after that moment and not
 * past the late limit. Subclasses first check the day and whether the trigger already ran in the
 * current period.
 */
package com.lanvebex.fcs.syncserver.rule;

import com.lanvebex.fcs.syncserver.FCSSyncLogger;

import java.util.Calendar;

public abstract class SyncTimeTrigger extends SyncTrigger{

	protected Calendar _time;
	protected int _rulesCheckRate;

	protected SyncTimeTrigger(Calendar synctime,int rulesCheckRate){
		this._rulesCheckRate = rulesCheckRate;
		// Cloned so later changes to the caller's Calendar do not move the schedule.
		this._time = (Calendar) synctime.clone();
	}

	public abstract String getSyncTimeStr();
	
	
	@Override
	public String toString() {
		String s = super.toString();
		String t = this.getSyncTimeStr();

		StringBuffer str = new StringBuffer(s.length() + 15);
		str.append(s);
		str.append(" synctime:");
		str.append(t);
		return str.toString();
	}

	public boolean isTooLate(Calendar basecal, Calendar iNow){
		Calendar toolateCal=(Calendar) basecal.clone();
		// Late limit is twice the check rate plus 5000 ms. With a rate of 60000 and a time of
		// 02:00:00, the window ends at 02:02:05.
		toolateCal.add(Calendar.MILLISECOND, _rulesCheckRate*2+5000);
		FCSSyncLogger.log(1,"toolateCal "+toolateCal.toString());
		FCSSyncLogger.log(1,"iNow "+iNow.toString());
		if(iNow.after(toolateCal))
			return true;
		else
			return false;
	}	

	public boolean isReadyToRun(Calendar now){
		Calendar scheduledCal=(Calendar) now.clone();
		scheduledCal.set(Calendar.HOUR_OF_DAY, _time.get(Calendar.HOUR_OF_DAY));
		scheduledCal.set(Calendar.MINUTE, _time.get(Calendar.MINUTE));
		scheduledCal.set(Calendar.SECOND, _time.get(Calendar.SECOND));
		if(isTooLate(scheduledCal,now)){
			FCSSyncLogger.log(1,"Too late");
				return false;
		}
		boolean ready = now.after(scheduledCal);
		FCSSyncLogger.log(1,"isReadyToRun "+ready);
		return ready;
	}

	@Override
	public String getValue() {
		return this.getSyncTimeStr();
	}

}
