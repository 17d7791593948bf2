/*
 * Holds one parsed PredicateNode so that a query rule can ask the sync-server abstraction for the
 * logical files matching it; the factory filters nothing itself.
 */
package com.lanvebex.fcs.syncserver.xml;

import com.lanvebex.fcs.backend.model.LogicalFile;
import com.lanvebex.fcs.syncserver.FCSSyncFlow;
import com.lanvebex.fcs.syncserver.FcsSyncServerAbstraction;

import java.util.Iterator;

/**
 * Holds a parsed query predicate; the abstraction evaluates it.
 */
public class LogicalFileIteratorFactory {
	private final PredicateNode _filter;

	public LogicalFileIteratorFactory(PredicateNode filter) {
		this._filter = filter;
	}

	public Iterator<LogicalFile> getBusIDIterator(FcsSyncServerAbstraction bussrv, short batchSize, FCSSyncFlow flow) throws Exception {
		// The two null arguments, the batch size and the flow are passed unchanged, and the
		// abstraction's iterator is returned as is.
		return bussrv.getLogicalFileIterator(_filter, null, null, batchSize, flow);
	}

	@Override
	public String toString() {
		// A rule's log text shows the filter through this call, so the filter must not be null.
		return _filter.toString();
	}
}
