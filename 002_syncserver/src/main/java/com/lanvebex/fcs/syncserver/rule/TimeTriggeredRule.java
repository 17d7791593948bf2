package com.lanvebex.fcs.syncserver.rule;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 
 *         Class that implements a time triggered rule as base class. it is run
 *         at a particular time (hour+min+sec) .
 */
public abstract class TimeTriggeredRule extends AbstractSyncRule implements
		IFCSSyncRule {

	/**
	 * Only the fields each subclass reads are used: day, hour, minute, second.
	 */
	protected Calendar _time;
	/**
	 * rule checking period, used to know what is too late for time based
	 * rules.
	 */
	protected long _rulesCheckRate;

	/**
	 * get the formats this rule supports for setting the time
	 * 
	 * @return null if it uses the configuration default format, otherwise a set
	 *         of formats each one will be tried till one of them succeeds
	 */
	public static DateFormat[] getSupportedDateformats() {
		// Static methods are hidden, not overridden, so the class named in the call decides which
		// one runs.
		return null;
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
		return null;
	}

	/**
	 * Set the string describing this rule to be used for logging and
	 * notification, it can be complex and multilined
	 */
	public String toString() {
		String baserule = super.toString();
		// Extra capacity of 15 is only a sizing hint; the buffer grows as needed.
		StringBuffer RuleBufStr = new StringBuffer(baserule.length() + 15);
		RuleBufStr.append(baserule);

		RuleBufStr.append(" synctime:");
		RuleBufStr.append(getSyncTimeStr());

		return RuleBufStr.toString();
	}

	/**
	 * Test whether this rule is too late
	 * 
	 * @param aConfigcal
	 *            configured base time
	 * @param aNowcal
	 *            current time
	 * @return true is it is too late to run
	 */
	public boolean isTooLate(Calendar aConfigcal, Calendar aNowcal) {
		long base = aConfigcal.getTime().getTime();
		// Tolerance is two check periods plus 5 s. With a 60000 ms rate, a rule set for 10:00:00
		// is too late after 10:02:05.
		base += (_rulesCheckRate * 2) + 5000; // give it some more time
										// (previous rule checking + 5 s)
		Date outday = new Date(base);

		Calendar outdatecal = (Calendar) aConfigcal.clone();
		outdatecal.setTime(outday);

		// Strictly after, so exactly at the limit it is still in time.
		return aNowcal.after(outdatecal);
	}

	/**
	 * returns the time at which the user wants the job to be run, formatted
	 * as a string
	 * 
	 */
	abstract public String getSyncTimeStr();
}
