package com.lanvebex.fcs.syncserver.rule;

import com.lanvebex.fcs.syncserver.IFCSSyncLoggable;
import com.lanvebex.fcs.syncserver.filemdaccess.BUS2Sync;

import java.util.ArrayList;
import java.util.Calendar;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * A sync rule tells when to run, which bus objects to sync, and from which store location to
 * which. Decorators wrap a rule and delegate to it.
 */
public interface  IFCSSyncRule extends IFCSSyncLoggable {

    public String      getRuleName();
    public String      getStoreName();
    public String      getSourceName();
    public String      getDestName();
    public FCSSyncFlow getFlow();

    public void        setLastRunDate(Calendar date);
    public void        setLastFinishedRunDate(Calendar date);
    public Calendar    getLastRunDate();
    public Calendar    getLastFinishedRunDate();

    public boolean     isReadyToRun(Context ctx) throws MatrixException;
    public int         getRunClue(Context ctx);

    public Object      getBUS2Sync(Context ctx, Object previousData, short max, ArrayList<BUS2Sync>deltas) throws MatrixException;

    public String      toString();

    public String      getTrigger();

    /**
     * check the validity of this rule
     */
    public void        Check();

    /**
     * returns true if streams are zipped
     */
    public boolean     doZipStreams();

    /**
     * set the zip flag to allow zipping
     * @param zipIt
     */
    public void        setZipStreams(boolean zipIt);

    /**
     * set the run concurrency for this rule
     * @param concurency
     */
    public void        setConcurrency(int concurency);

    /**
     * get the concurrency for this Rule
     */
    public int         getConcurrency();


    /**
     * create a new rule from this one using a new rule name, source and destination name
     * @param sourceRule
     * @param ruleName
     * @param sourceName
     * @param desName
     * @param retard
     * @return the created rule
     */
    public IFCSSyncRule doCreateFrom(IFCSSyncRule sourceRule, String ruleName, String sourceName, String desName,int retard);

    /**
     * sets the name of the current rule.
     * @param name
     */

    public void        setName(String name);

    /**
     * returns the retard applied to this rule
     */
    public int getRetard();


}
