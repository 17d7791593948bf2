package com.lanvebex.fcs.syncserver.rule;

import com.lanvebex.fcs.syncserver.FCSSyncFlow;
import com.lanvebex.fcs.syncserver.FcsSyncServerAbstraction;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** trigger for delay sync support. Formats: HH:mm or dd HH:mm.
 */
public class DelaySyncTrigger extends SyncTrigger {
	private final static String ddHHmmStr = "dd HH:mm";
	private final static String hhmmStr = "HH:mm";
	
	// day resolution
	private static final DateFormat DF_LONG = new SimpleDateFormat("dd HH:mm");
	// hours resolution
	private static final DateFormat DF_SHORT = new SimpleDateFormat("HH:mm");

	private static final DateFormat[] SUPPORTED_DATEFORMAT = { DF_LONG, DF_SHORT };

	static {
		// GMT makes the delay, stored as milliseconds from the epoch, print as an elapsed time.
		// For example, 5400000 ms prints as 01:30 with no zone shift.
		DF_LONG.setTimeZone(TimeZone.getTimeZone("GMT"));
		DF_SHORT.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	/**
	 * Supported dateformat may depend on the current locale. The ORDER of the
	 * array matters!
	 * 
	 * @param locale
	 * @return array of dateformats, one per preferred format. The first one in
	 *         the list is the preferred one.
	 */
	static public DateFormat[] getSupportedDateformats(final Locale locale) {
		if (locale == null) {
			// copies, since the shared instances are not thread-safe
			return new DateFormat[] { (DateFormat) DF_LONG.clone(), (DateFormat) DF_SHORT.clone() };
		}
		final DateFormat[] dateFormats = { new SimpleDateFormat(ddHHmmStr, locale), new SimpleDateFormat(hhmmStr, locale) };
		for (final DateFormat dateFormat : dateFormats) {
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		}
		return dateFormats;

	}

	private static final long MILLI_SECONDS_PER_DAY = 1000 * 60 * 60 * 24;

	private long _delay;

	@Override
	public String toString() {
		final String superStr = super.toString();
		final StringBuffer buf = new StringBuffer(superStr.length() + 15);
		buf.append(superStr);
		buf.append(" delay:");
		buf.append(getSyncTimeStr());
		return buf.toString();
	}

	public String getSyncTimeStr() {
		// A delay of a day or more uses the dd form. The day field is day-of-month, so 1 day
		// (86400000 ms) prints as "02 00:00".
		// DF_LONG and DF_SHORT are shared static instances, so they are used under one shared lock.
		synchronized (SUPPORTED_DATEFORMAT) {
			if (this._delay >= MILLI_SECONDS_PER_DAY) {
				return DF_LONG.format(new Date(this._delay));
			} else {
				return DF_SHORT.format(new Date(this._delay));
			}
		}
	}

	public DelaySyncTrigger(final long delay) {
		this._delay = delay;
	}

	@Override
	public boolean isReadyToRun(final FcsSyncServerAbstraction backend, final FCSSyncFlow unused) throws Exception {
		// The delay is counted from the end of the last run, never from its start, so runs never
		// overlap.
		final Calendar lastStart = getLastRunDate();
		final Calendar lastFinish = getLastFinishedRunDate();

		// First sync ever ready to start
		if (lastStart == null) {
			return true;
		}

		// sync job never finished, not ready to run
		if (lastFinish == null) {
			return false;
		}

		// not ready to run if last job end before last start
		if (lastStart.after(lastFinish)) {
			return false;
		}

		// Last job ended: ready once the delay since its end has elapsed.
		final Calendar now = Calendar.getInstance();
		final Date nowDate = now.getTime();
		final long nowTime = nowDate.getTime();
		final Date lastFinishDate = lastFinish.getTime();
		final long lastFinishTime = lastFinishDate.getTime();
		// For example, a run that finished at 10:00 with a 30-minute delay becomes ready at 10:30.
		final long timeInterval = nowTime - lastFinishTime;
		return (timeInterval >= this._delay);
	}

	@Override
	public String getTrigger() {
		final StringBuffer buf = new StringBuffer();
		buf.append(getType() + " ");
		buf.append(getSyncTimeStr());
		return buf.toString();
	}

	@Override
	public SyncTrigger copy() {
		return new DelaySyncTrigger(this._delay);
	}

	@Override
	public String getType() {
		return "delay";
	}

	@Override
	public String getValue() {
		return getSyncTimeStr();
	}
}
