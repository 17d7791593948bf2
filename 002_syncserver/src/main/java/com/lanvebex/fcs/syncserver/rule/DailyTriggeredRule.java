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
        return new DateFormat[] { DateFormat.getTimeInstance(DateFormat.SHORT, locale), new SimpleDateFormat("HH:mm", locale) };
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
        return new DateFormat[] { simpleHFormat };
    }

    /**
     * The rule does not rerun on the day of the last run: day of year and year are
     * compared, so a run exactly one week earlier does not count.
     */
    public boolean isReadyToRun(Context ctx)
            throws MatrixException
    {
        Calendar now = Calendar.getInstance();
        Calendar timeToTest = (Calendar)now.clone();
        if (null != this._LastRunDate) {
            int day = this._LastRunDate.get(Calendar.DAY_OF_YEAR);
            int currDay = now.get(Calendar.DAY_OF_YEAR);
            if (currDay == day && now.get(Calendar.YEAR) == this._LastRunDate.get(Calendar.YEAR)) {
                return false;
            }
        }
        // Puts the configured hour, minute and second onto today's date. For
        // example, 02:30:00 becomes today at 02:30:00.
        timeToTest.set(Calendar.HOUR_OF_DAY, this._time.get(Calendar.HOUR_OF_DAY));
        timeToTest.set(Calendar.MINUTE, this._time.get(Calendar.MINUTE));
        timeToTest.set(Calendar.SECOND, this._time.get(Calendar.SECOND));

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
