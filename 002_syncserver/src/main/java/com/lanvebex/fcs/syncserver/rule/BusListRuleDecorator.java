/*
 * Turns an existing sync rule into one whose files come from a bus list. Each getIterator call
 * asks the factory for a new iterator, wraps it, and lets the backend resolve it into logical
 * files for this rule's flow.
 */
package com.lanvebex.fcs.syncserver.rule;

import com.lanvebex.fcs.backend.model.LogicalFile;
import com.lanvebex.fcs.syncserver.BusTNRIteratorFactory;
import com.lanvebex.fcs.syncserver.BusTNRIteratorWrapper;
import com.lanvebex.fcs.syncserver.FcsSyncServerAbstraction;

import java.util.Iterator;

public class BusListRuleDecorator extends FCSSyncRule {
	private BusTNRIteratorFactory _tnrIteratorFactory;

	public BusListRuleDecorator(final FCSSyncRule rule, final BusTNRIteratorFactory tnrIteratorFactory) {
		super(rule);
		this._tnrIteratorFactory = tnrIteratorFactory;
	}

	@Override
	public Iterator<LogicalFile> getIterator(final FcsSyncServerAbstraction backend) throws Exception {
		return backend.getListIterator(new BusTNRIteratorWrapper(this._tnrIteratorFactory.createIterator()), getFlow());
	}

	@Override
	public String toLogString() {
		return super.toLogString() + " bus list source ";
	}

	@Override
	public String getFilterType() {
		// The listed files are taken as they come, so no filter type is reported.
		return "none";
	}
}
