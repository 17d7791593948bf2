package com.lanvebex.fcs.syncserver.rule;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Fires once per day after the configured time of day.
 */
public class DailyTriggeredRule extends TimeTriggeredRule {
    static final String dfStr = "HH:mm";

    /**
     * A shared SimpleDateFormat is not thread-safe, so getSyncTimeStr formats under the class lock.
     */
    static final DateFormat simpleHFormat = new SimpleDateFormat("HH:mm");

    public String getSyncTimeStr()
    {
        synchronized (DailyTriggeredRule.class) {
            return simpleHFormat.format(this._time.getTime());
        }
    }

    public static DateFormat[] getSupportedDateformats(Locale locale) {
        DateFormat[] dfs = { DateFormat.getTimeInstance(3, locale), new SimpleDateFormat("HH:mm", locale) };

        return dfs;
    }

    public DailyTriggeredRule(String name, String store, String source, String dest, Calendar when, long rulesCheckRate)
    {
        this._Name = name;
        this._Flow = new FCSSyncFlow(store, source, dest);
        this._time = ((Calendar)when.clone());
        this._rulesCheckRate = rulesCheckRate;
    }

    public static synchronized DateFormat[] getSupportedDateformats()
    {
        DateFormat[] dfs = { simpleHFormat };

        return dfs;
    }

    /**
     * The rule does not rerun on the day of the last run: day of year (6) and year (1) are
     * compared, so a run exactly one week earlier does not count.
     */
    public boolean isReadyToRun(Context ctx)
            throws MatrixException
    {
        Calendar now = Calendar.getInstance();
        Calendar timeToTest = (Calendar)now.clone();
        if (null != this._LastRunDate) {
            int day = this._LastRunDate.get(6);
            int currDay = now.get(6);
            if (currDay == day && now.get(1) == this._LastRunDate.get(1)) {
                return false;
            }
        }
        // Puts the configured hour (11), minute (12) and second (13) onto today's date. For
        // example, 02:30:00 becomes today at 02:30:00.
        timeToTest.set(11, this._time.get(11));
        timeToTest.set(12, this._time.get(12));
        timeToTest.set(13, this._time.get(13));

        // isTooLate comes from TimeTriggeredRule and skips a run once the window after the trigger
        // time has passed.
        if (isTooLate(timeToTest, now)) {
            return false;
        }
        return now.after(timeToTest);
    }

    public int getRunClue(Context ctx) {
        return 0;
    }

    public String getTrigger() {
        StringBuffer buf = new StringBuffer();
        buf.append("daily ");
        buf.append(getSyncTimeStr());
        return buf.toString();
    }
}
