/*
 * Defines a trigger that fires at most once per calendar day, at a configured time of day that is
 * printed in HH:mm form.
 */
package com.lanvebex.fcs.syncserver.rule;

import com.lanvebex.fcs.syncserver.FCSSyncFlow;
import com.lanvebex.fcs.syncserver.FcsSyncServerAbstraction;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Synctime: every day at the configured time.
 */
public class DailySyncTrigger extends SyncTimeTrigger {
	final static String TYPE = "daily";

	final static String dfStr = "HH:mm";
	/**
	 * One shared SimpleDateFormat, which is not thread-safe; it is only used under its own lock,
	 * and callers of getSupportedDateformats get a copy of it.
	 */
	final static DateFormat simpleHFormat = new SimpleDateFormat(dfStr);

	/**
	 * With a locale, the locale's short time format comes first and the fixed HH:mm pattern
	 * second. Without a locale, only a clone of the shared formatter is returned, so callers can
	 * use it on their own.
	 */
	static public synchronized DateFormat[] getSupportedDateformats(final Locale locale) {
		if (locale != null) {
			return new DateFormat[] { DateFormat.getTimeInstance(DateFormat.SHORT, locale), new SimpleDateFormat(dfStr,
					locale) };
		} else {
			return new DateFormat[] { (DateFormat) simpleHFormat.clone() };
		}
	}

	public DailySyncTrigger(final Calendar time, final int rulesCheckRate) {
		super(time, rulesCheckRate);
	}

	@Override
	public String getSyncTimeStr() {
		synchronized (simpleHFormat) {
			return simpleHFormat.format(this._time.getTime());
		}
	}

	@Override
	public boolean isReadyToRun(final FcsSyncServerAbstraction backend, final FCSSyncFlow unused) throws Exception {
		final Calendar nowCal = Calendar.getInstance();
		// An earlier run on the same day blocks another one. Both day-of-year and year are
		// compared, so the same day number in a different year does not block.
		if (null != this._LastRunDate) {
			final int lastRunDay = this._LastRunDate.get(Calendar.DAY_OF_YEAR);
			if (nowCal.get(Calendar.DAY_OF_YEAR) == lastRunDay && nowCal.get(Calendar.YEAR) == this._LastRunDate.get(Calendar.YEAR)) {
				return false;
			}
		}
		// Whether the configured time has been reached is left to the inherited check, which is
		// given the current time.
		return isReadyToRun(nowCal);
	}

	@Override
	public String getTrigger() {
		final StringBuffer buf = new StringBuffer();
		buf.append(TYPE + " ");
		buf.append(getSyncTimeStr());
		return buf.toString();

	}

	@Override
	public SyncTrigger copy() {
		return new DailySyncTrigger(this._time, this._rulesCheckRate);
	}

	@Override
	public String getType() {
		return TYPE;
	}
}
