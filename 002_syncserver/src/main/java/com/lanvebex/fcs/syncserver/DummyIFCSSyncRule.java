/*
 * Adapts a SyncView to the FCSSyncRule type, so its store, source and destination names and its
 * Check can be used where a rule is expected. Every scheduling and fetching method returns an
 * empty or fixed value or ignores its argument.
 */
package com.lanvebex.fcs.syncserver;

import com.lanvebex.fcs.syncserver.filemdaccess.BUS2Sync;
import com.lanvebex.fcs.syncserver.rule.FCSSyncRule;

import java.util.ArrayList;
import java.util.Calendar;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Dummy to be used with SyncView
 *
 */
public class DummyIFCSSyncRule extends FCSSyncRule {
	
	/**
	 * Source of every name this rule returns and target of Check.
	 */
	private SyncView _syncView;

	public DummyIFCSSyncRule(SyncView v) {
		super();
		_syncView = v;
	}

	/**
	 * We do not want to get BUS2Sync from a DummyRule
	 */
	@Override
	public Object getBUS2Sync(Context ctx, Object control, short nb,
			ArrayList<BUS2Sync> ret) throws MatrixException 
	{
		// Adds nothing to ret and returns a null control.
		return null;
	}


	@Override
	public String getDestName() {
		return _syncView.dest;
	}

	@Override
	public String getSourceName() {
		return _syncView.source;
	}

	@Override
	public String getStoreName() {
		return _syncView.store;
	}
	
	@Override
	public void Check() {
		_syncView.Check();
	}

    @Override
    public String toLogString() 
    { 
    	return null;
    }


	@Override
	public String getRuleName() 
	{
		return null;
	}


	@Override
	public void setLastRunDate(Calendar lastRunDate) 
	{
	}


	@Override
	public void setLastFinishedRunDate(Calendar lastFinishedRunDate) 
	{
	}


	@Override
	public Calendar getLastRunDate() 
	{
		return null;
	}


	@Override
	public Calendar getLastFinishedRunDate() 
	{
		return null;
	}


	@Override
	public boolean isReadyToRun(Context ctx) throws MatrixException 
	{
		// Reports not ready whatever the context.
		return false;
	}


	@Override
	public int getConcurrency() 
	{
		// Reports zero concurrency, and setConcurrency below discards any value given.
		return 0;
	}


	@Override
	public void setConcurrency(int concurrency) 
	{
	}
}
