package com.lanvebex.fcs.syncserver;

import com.lanvebex.fcs.backend.FcsAbstraction;
import com.lanvebex.fcs.backend.Tenant;
import com.lanvebex.fcs.backend.model.LogicalFile;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 
 * Abstraction layer
 *
 */

public interface FcsSyncServerAbstraction extends AutoCloseable{
	/**
	 * An instance of a class implementing the fetcher method
	 * @throws Exception
	 */
	public IFCSPredictiveFetcher getPredictiveFetcher(PredictiveFetcherType type, HashMap<String,String> param) throws Exception;
	
	/**
	 * To iterate over the set of Business objects
	 * @param filter
	 * @param fromDate
	 * @param toDate
	 * @param batchsize
	 * @param flow
	 */
	public Iterator<LogicalFile> getLogicalFileIterator(PredicateNode filter, String fromDate,
			String toDate, short batchsize, FCSSyncFlow flow)throws Exception;
	/**
	 * Returns the number of bytes to sync
	 * @param flow
	 */
	public long getSizeOfSync(FCSSyncFlow flow)throws Exception;
	
	/**
	 * Gives access to the lower-level backend abstraction.
	 */
	public abstract FcsAbstraction getFCSAbstraction();
	
	public abstract List<HashMap<String, String>> getDBRules();
	
	/**
	 * The rule name identifies which rule's dates are being set.
	 */
	public abstract void setLastFinishedRunDate(String rulename, Calendar date);
	
	public abstract void setLastRunDate(String rulename, Calendar date);
	
	/**
	 * This function create an abstraction object when the one in the parameter cannot be used anymore
	 * (After a context change for example)
	 * This object needs to be closed separately
	 * @param tenant : the tenant of the new abstraction 
	 */
	FcsSyncServerAbstraction getFrameContext(String tenant) throws Exception;
	
	/**
	 * This function searches the trace file
	 */
	public String getTracePath() throws Exception;
	
	List<Tenant> listTenant() throws Exception;
	
	public Iterator<LogicalFile> getLogicalFileIterator(List<String> formats, FCSSyncFlow flow) throws Exception;
	
	/**
	 * Returns null unless an implementation overrides it; callers must check for that.
	 */
	default Iterator<LogicalFile> getListIterator(Iterator<BusTNR> bustnrIt, FCSSyncFlow flow) {
		return null;
	}
	
	public Date parseDate(String dateAsstring) throws Exception;

	public void execImport(Map<String, String> param) throws Exception;
	
	public static enum PredictiveFetcherType {
		cloud,
		revisionbased
	}
}
