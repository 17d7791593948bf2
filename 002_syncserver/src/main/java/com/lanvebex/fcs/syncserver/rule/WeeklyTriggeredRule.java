package com.lanvebex.fcs.syncserver.rule;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 *         Class that implements a sync rule that runs periodically on a given
 *         day of every week at a preset time.
 */
public class WeeklyTriggeredRule extends TimeTriggeredRule {

	/*
	 * Pattern is: "[A-Za-z]+" + "\\s" + "\\d{1,2}+:{1,2}+\\d{1,2}"
	 */
	final static String dfStr = "EEEEEE HH:mm";
	/**
	 * Shared and not thread-safe; used under the class lock. EEEEEE prints the full day name in the
	 * default locale.
	 */
	final static SimpleDateFormat simpleDayHourFormat = new SimpleDateFormat(
			dfStr);

	/**
	 * Locks the class to guard the formatter, which all rules share.
	 */
	public String getSyncTimeStr() {
		synchronized (WeeklyTriggeredRule.class) {
			return simpleDayHourFormat.format(_time.getTime());
		}
	}

	/**
	 * create a rule based on the sync flow and time
	 * 
	 * @param aName
	 * @param aStore
	 * @param aSource
	 * @param aDest
	 * @param aSyncTime
	 *            day of week and time at which the rule runs
	 * @param aRuleCheckRate
	 */
	public WeeklyTriggeredRule(String aName, String aStore, String aSource,
			String aDest, Calendar aSyncTime, long aRuleCheckRate) {
		_Name = aName;
		_Flow = new FCSSyncFlow(aStore, aSource, aDest);
		// Cloned so later changes to the caller's calendar do not move the schedule.
		_time = (Calendar) aSyncTime.clone();
		_rulesCheckRate = aRuleCheckRate;
	}

	/**
	 * get the formats this rule supports for setting the time
	 * 
	 * @return null if it uses the configuration default format, otherwise a set
	 *         of formats each one will be tried till one of them succeeds
	 */
	
	synchronized public static DateFormat[] getSupportedDateformats() {
		// The array holds the shared formatter itself, so using it outside this lock is not
		// synchronized.
		return new DateFormat[] { simpleDayHourFormat };
	}

	/**
	 * get the formats for a given locale this rule supports for setting the
	 * time
	 * 
	 * @param locale
	 *            of the user to enable localization
	 * 
	 * @return null if it uses the configuration default format, otherwise a set
	 *         of formats each one will be tried till one of them succeeds
	 */
	public static DateFormat[] getSupportedDateformats(Locale locale) {
		// A new formatter per call, so it can be used without a lock.
		return new DateFormat[] { new SimpleDateFormat(dfStr, locale) };
	}

	/**
	 * Check whether this rule is ready to run, meaning if the run date has
	 * passed and there was no run yet since then
	 * 
	 * @param aContext
	 *            used to access the enovia backend
	 * @return true if the rule is ready for next run
	 */
	public boolean isReadyToRun(Context aContext) throws MatrixException {
		Calendar NowCal = Calendar.getInstance();
		Calendar RuleCal = (Calendar) NowCal.clone();

		if (null != _LastRunDate) {
			/*
			 * check if the week has already passed
			 */
			int RunWeek = _LastRunDate.get(Calendar.WEEK_OF_YEAR);
			// The year is compared too, so a run in week 10 does not block week 10 of the next
			// year.
			int CurWeek = NowCal.get(Calendar.WEEK_OF_YEAR);
			if (CurWeek == RunWeek && NowCal.get(Calendar.YEAR) == _LastRunDate.get(Calendar.YEAR)) {
				return false;
			}
		}

		int rulday = _time.get(Calendar.DAY_OF_WEEK);
		int nowday = NowCal.get(Calendar.DAY_OF_WEEK);
		if (nowday != rulday) {
			return false;
		}

		// Redundant after the day check above, and harmless, since the day already matches.
		RuleCal.set(Calendar.DAY_OF_WEEK, _time.get(Calendar.DAY_OF_WEEK));
		RuleCal.set(Calendar.HOUR_OF_DAY, _time.get(Calendar.HOUR_OF_DAY));
		RuleCal.set(Calendar.MINUTE, _time.get(Calendar.MINUTE));
		RuleCal.set(Calendar.SECOND, _time.get(Calendar.SECOND));

		/*
		 * check if too late
		 */
		if (this.isTooLate(RuleCal, NowCal)) {
			// A missed window is not made up; the next chance is the same day in a later week.
			return false;
		}

		// Strictly after: at the exact configured second the rule is not yet ready.
		return NowCal.after(RuleCal);
	}

	/**
	 * get the estimate of how many sync should be made at this run
	 * 
	 * @param aContext
	 *            used to access the enovia backend
	 * 
	 * @return number of sync to be made
	 */
	public int getRunClue(Context aContext) {
		// Always 0 for this rule.
		return 0;
	}
	
	/**
	 * get the human presentation of the trigger of this rule
	 * 
	 * @return string desc fo this rule trigger
	 */
	public String getTrigger() {
		StringBuffer DescBuf = new StringBuffer();
		DescBuf.append("weekly ");
		DescBuf.append(getSyncTimeStr());

		return DescBuf.toString();
	}
}
