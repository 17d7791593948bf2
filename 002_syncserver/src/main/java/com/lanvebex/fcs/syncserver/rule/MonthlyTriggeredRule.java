package com.lanvebex.fcs.syncserver.rule;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * 
 *         Class that implements a sync rule that is run periodically on a given
 *         day of every month at a given time
 */
public class MonthlyTriggeredRule extends TimeTriggeredRule {

	/*
	 * Pattern is: "" + "\\d{1,2}" + " " + "\\d{1,2}+:{1,2}+\\d{1,2}"
	 */
	private static String dfStr = "dd HH:mm";
	/**
	 * One shared SimpleDateFormat instance, which is not thread-safe, so callers of it here are
	 * synchronized.
	 */
	private final static SimpleDateFormat simpleDayInMonthHour = new SimpleDateFormat(
			dfStr);

	/**
	 * Locks the class, as the formatter is shared by all rules and keeps internal state; only the
	 * day of month, hour and minute are shown, and seconds are dropped.
	 */
	public String getSyncTimeStr() {
		synchronized (MonthlyTriggeredRule.class) {
			return simpleDayInMonthHour.format(_time.getTime());
		}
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
		// Current time is read once, so every check below compares against the same instant.
		Calendar NowCal = Calendar.getInstance();
		// RuleCal starts as a copy of now, so it keeps today's year, month and day and only the
		// time of day is replaced below.
		Calendar RuleCal = (Calendar) NowCal.clone();

		if (null != _LastRunDate) {
			/*
			 * check if the month has already passed
			 */
			int RunMonth = _LastRunDate.get(Calendar.MONTH);
			// The year is compared too, so a run in March of one year does not block March of the
			// next year.
			int CurMonth = NowCal.get(Calendar.MONTH);
			if (CurMonth == RunMonth && NowCal.get(Calendar.YEAR) == _LastRunDate.get(Calendar.YEAR)) {
				return false;
			}
		}

		int rulday = _time.get(Calendar.DAY_OF_MONTH);
		int nowday = NowCal.get(Calendar.DAY_OF_MONTH);
		// A rule day of 31 never matches in shorter months, so such a rule never runs in those
		// months.
		if (nowday != rulday) {
			return false;
		}

		RuleCal.set(Calendar.HOUR_OF_DAY, _time.get(Calendar.HOUR_OF_DAY));
		RuleCal.set(Calendar.MINUTE, _time.get(Calendar.MINUTE));
		// Milliseconds are left as they were in now, so RuleCal can be up to a second off the
		// configured time.
		RuleCal.set(Calendar.SECOND, _time.get(Calendar.SECOND));

		/*
		 * check if too late
		 */
		if (this.isTooLate(RuleCal, NowCal)) {
			// Past the tolerance window the run is skipped until the next month, not caught up
			// later.
			return false;
		}

		// Strictly after: at the exact configured instant the rule is not yet ready.
		return NowCal.after(RuleCal);
	}

	/**
	 * create a rule based on the sync flow and time
	 * 
	 * @param aName
	 * @param aStore
	 * @param aSource
	 * @param aDest
	 * @param aSyncTime
	 *            day of month and time at which the rule runs
	 * @param aRuleCheckRate
	 */
	public MonthlyTriggeredRule(String aName, String aStore, String aSource,
			String aDest, Calendar aSyncTime, long aRuleCheckRate) {
		_Name = aName;
		_Flow = new FCSSyncFlow(aStore, aSource, aDest);
		// The calendar is cloned so later changes to the caller's object do not move the schedule.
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
		// The array holds the shared formatter itself, so parsing with it outside this lock is not
		// synchronized.
		return new DateFormat[] { simpleDayInMonthHour };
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
		// A new formatter per call, so the caller owns it and needs no lock.
		return new DateFormat[] { new SimpleDateFormat(dfStr, locale) };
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
		DescBuf.append("monthly ");
		DescBuf.append(getSyncTimeStr());

		return DescBuf.toString();
	}

}
