/*
 * Schedules a sync rule to run again once a fixed delay has passed since its last finished run.
 * The delay is kept in milliseconds and shown as day-and-time text through formatters shared by
 * every instance.
 */
package com.lanvebex.fcs.syncserver.rule;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import matrix.db.Context;
import matrix.util.MatrixException;

public class DelayTriggeredRule extends AbstractSyncRule
{
    private static final String ddHHmmStr = "dd HH:mm";
    private static final String hhmmStr = "HH:mm";
    private static final DateFormat DF_LONG = new SimpleDateFormat("dd HH:mm");

    private static final DateFormat DF_SHORT = new SimpleDateFormat("HH:mm");

    /**
     * getSupportedDateformats() returns this same array, with the long form first.
     */
    private static final DateFormat[] SUPPORTED_DATEFORMAT = { DF_LONG, DF_SHORT };
    private static final long MILLI_SECONDS_PER_DAY = 86400000L;
    private long _delay;

    public static synchronized DateFormat[] getSupportedDateformats()
    {
        return SUPPORTED_DATEFORMAT; }

    /**
     * Builds new formatters in the given locale on each call and leaves them in the default time
     * zone.
     */
    public static DateFormat[] getSupportedDateformats(Locale locale) {
        return new DateFormat[] { new SimpleDateFormat("dd HH:mm", locale), new SimpleDateFormat("HH:mm", locale) }; }

    public String toString() {
        String parent = super.toString();

        StringBuffer buf = new StringBuffer(parent.length() + 15);
        buf.append(parent);
        buf.append(" delay:");
        buf.append(getSyncTimeStr());

        return buf.toString();
    }

    /**
     * The delay is formatted as a GMT date from the epoch. For example, 90000000 ms is 1 day
     * 01:00, which formats as "02 01:00" because the day of month starts at 01. The formatters are
     * shared by all rules, so they are used under the class lock.
     */
    public String getSyncTimeStr() {
        String syncTime = null;

        synchronized (DelayTriggeredRule.class) {
            if (this._delay >= MILLI_SECONDS_PER_DAY)
                syncTime = DF_LONG.format(new Date(this._delay));
            else {
                syncTime = DF_SHORT.format(new Date(this._delay));
            }
        }
        return syncTime;
    }

    public DelayTriggeredRule(String name, String store, String source, String dest, long delay)
    {
        this._Name = name;
        this._Flow = new FCSSyncFlow(store, source, dest);
        this._delay = delay;
    }

    /**
     * A rule that never ran is ready. A rule that started but never finished, or that started
     * again after its last finish, is still running and is not ready. Otherwise the time since the
     * last finish is compared with the delay. For example, with a delay of 3600000 ms and a finish
     * at 10:00, the rule is not ready at 10:30 and is ready from 11:00.
     */
    public boolean isReadyToRun(Context ctx)
            throws MatrixException
    {
        Calendar lastSync = getLastRunDate();
        Calendar lastFinished = getLastFinishedRunDate();

        if (lastSync == null) {
            return true;
        }
        if (lastFinished == null) {
            return false;
        }

        if (lastSync.after(lastFinished)) {
            return false;
        }
        Date now = Calendar.getInstance().getTime();
        long delta = now.getTime() - lastFinished.getTime().getTime();

        if (delta >= this._delay) {
            return true;
        }
        return false;
    }

    /**
     * Always 0; this class bases readiness on the run dates alone.
     */
    public int getRunClue(Context ctx) {
        return 0;
    }

    public String getTrigger() {
        StringBuffer buf = new StringBuffer();
        buf.append("delay ");
        buf.append(getSyncTimeStr());
        return buf.toString();
    }

    /**
     * In GMT no local offset is added, so 3600000 ms formats as 01:00 in every zone.
     */
    static
    {
        DF_LONG.setTimeZone(TimeZone.getTimeZone("GMT"));
        DF_SHORT.setTimeZone(TimeZone.getTimeZone("GMT"));
    }
}
