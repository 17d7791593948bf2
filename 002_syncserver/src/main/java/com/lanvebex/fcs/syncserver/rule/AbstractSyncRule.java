/*
 * Base for sync rules that move files of one store from a source to a destination. It holds the
 * rule name, the flow, the last start and finish dates and the transfer options. Subclasses set
 * the name and flow in their constructors and decide when a rule may run through isReadyToRun and
 * getRunClue. The store, source and destination accessors all read the shared FCSSyncFlow, and
 * getBUS2Sync passes this rule to FileDataService. doCreateFrom derives a renamed copy with a new
 * source and destination.
 */
package com.lanvebex.fcs.syncserver.rule;

import com.lanvebex.fcs.syncserver.filemdaccess.BUS2Sync;
import com.lanvebex.fcs.syncserver.filemdaccess.FileDataService;

import java.util.ArrayList;
import java.util.Calendar;

import matrix.db.Context;
import matrix.util.MatrixException;

public abstract class AbstractSyncRule
    implements IFCSSyncRule, Cloneable
{
    protected String _Name;
    protected FCSSyncFlow _Flow;
    protected Calendar _LastRunDate;
    protected Calendar _LastFinishedRunDate;
    protected boolean _zipStreams = false;
    protected int _concurrency = 0;
    /**
     * Set on each derived rule by doCreateFrom; this class only stores and returns it.
     */
    protected int _retard = 0;

    public void setRetard(int r)
    {
        this._retard = r;
    }

    public int getRetard() {
        return this._retard; }

    protected Object clone() {
        Object o = null;
        try {
            o = super.clone();
        }
        catch (CloneNotSupportedException e) {
        }
        return o; }

    public boolean doZipStreams() {
        return this._zipStreams;
    }

    public void setZipStreams(boolean zip) {
        this._zipStreams = zip; }

    public int getConcurrency() {
        return this._concurrency;
    }

    public void setConcurrency(int concurrency) {
        this._concurrency = concurrency; }

    /**
     * _Flow must already be set, because this method and the other flow accessors dereference it.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer(50);
        buf.append("SyncRule:");
        buf.append(this._Name);

        buf.append(" store:");
        buf.append(this._Flow._store);
        buf.append(" source:");
        buf.append(this._Flow._source);
        buf.append(" dest:");
        buf.append(this._Flow._dest);

        return buf.toString(); }

    /**
     * For name r1, store s, source a, destination b and zipping on, this gives "Rule(r1;s:a->b zip
     * )".
     */
    public String toLogString()
    {
        StringBuffer buf = new StringBuffer(50);
        buf.append("Rule(");
        buf.append(this._Name);
        buf.append(";");
        buf.append(this._Flow._store);
        buf.append(":");
        buf.append(this._Flow._source);
        buf.append("->");
        buf.append(this._Flow._dest);
        if (this._zipStreams) {
            buf.append(" zip ");
        }
        buf.append(")");

        return buf.toString(); }

    public void setLastRunDate(Calendar cal) {
        this._LastRunDate = cal;
    }

    /**
     * Returns a copy, so callers cannot change the stored date; the setter keeps the reference it
     * is given.
     */
    public Calendar getLastRunDate() {
        if (this._LastRunDate != null) {
            return (Calendar)this._LastRunDate.clone();
        }
        return null; }

    public void setLastFinishedRunDate(Calendar cal) {
        this._LastFinishedRunDate = cal;
    }

    public Calendar getLastFinishedRunDate() {
        if (this._LastFinishedRunDate != null) {
            return (Calendar)this._LastFinishedRunDate.clone();
        }
        return null;
    }

    public abstract boolean isReadyToRun(Context paramContext)
        throws MatrixException;

    public String getDestName()
    {
        return this._Flow._dest; }

    public String getRuleName() {
        return this._Name; }

    public abstract int getRunClue(Context paramContext);

    public String getSourceName() {
        return this._Flow._source; }

    public String getStoreName() {
        return this._Flow._store; }

    public FCSSyncFlow getFlow() {
        return this._Flow; }

    public Object getBUS2Sync(Context ctx, Object out, short max, ArrayList<BUS2Sync> deltas)
        throws MatrixException
    {
        return FileDataService.getBUS2Sync(ctx, this, out, max, deltas); }

    public void Check() {
        this._Flow.Check();
    }

    public void setName(String name) {
        this._Name = name;
    }

    /**
     * Returns null when the name, source or destination is null, or when the source equals the
     * destination.
     */
    public IFCSSyncRule doCreateFrom(IFCSSyncRule other, String name, String source, String dest, int retard)
    {
        if ((null == source) || (null == dest) || (null == name)) {
            return null;
        }

        if (source.equals(dest)) {
            return null;
        }

        // The copy is shallow, so it keeps this rule's zip flag, concurrency and last-run
        // calendars, with the calendars shared by reference. Only the flow is replaced, and the
        // new flow keeps this rule's store.
        AbstractSyncRule newRule = (AbstractSyncRule)clone();

        newRule.setName(name);
        newRule.setRetard(retard);
        newRule._Flow = new FCSSyncFlow(this._Flow._store, source, dest);

        return newRule;
    }
}
