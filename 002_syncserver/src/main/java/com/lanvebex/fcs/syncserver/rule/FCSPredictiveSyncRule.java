/*
 * Defines a meta rule driven by a predictive fetcher. On each run the fetcher returns logical
 * files grouped by flow, and each flow becomes a temporary rule that iterates exactly that list.
 * The children are anonymous subclasses whose end reports to the enclosing rule. Import properties
 * and bus type come from the fetcher.
 */
package com.lanvebex.fcs.syncserver.rule;

import com.lanvebex.fcs.backend.model.LogicalFile;
import com.lanvebex.fcs.syncserver.FCSSyncControl;
import com.lanvebex.fcs.syncserver.FCSSyncFlow;
import com.lanvebex.fcs.syncserver.FcsSyncServerAbstraction;
import com.lanvebex.fcs.syncserver.IFCSPredictiveFetcher;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

@SuppressWarnings("unchecked")
public class FCSPredictiveSyncRule extends FCSMetaRule {

	IFCSPredictiveFetcher fetcher;

	public FCSPredictiveSyncRule(final String name, final SyncTrigger trigger, final IFCSPredictiveFetcher fetcher, final int concurrency, final boolean readOnly,
			final String inspector) {
		super(name, trigger, concurrency, readOnly, inspector);
		this.fetcher = fetcher;
	}

	@Override
	public String toLogString() {
		final StringBuffer buf = new StringBuffer(50);
		buf.append("PredictiveSyncRule(");
		buf.append(this._name);
		buf.append(";");
		// The fetcher's own log text identifies where the predictions come from.
		buf.append(this.fetcher.toLogString());
		buf.append(")");
		return buf.toString();
	}

	@Override
	public ArrayList<FCSTemporarySyncRule> getRulesInternal(final FcsSyncServerAbstraction backend, final FCSSyncControl control) throws Exception {
		final Map<FCSSyncFlow, ArrayList<LogicalFile>> mapFlowToLFs = this.fetcher.getPredictions(backend);
		// The list is sized to the number of flows because exactly one child is added per flow. An
		// empty prediction map yields no children, so runningChild is 0 and the rule is not in
		// progress.
		final ArrayList<FCSTemporarySyncRule> rules = new ArrayList<FCSTemporarySyncRule>(mapFlowToLFs.size());
		for (final Map.Entry<FCSSyncFlow, ArrayList<LogicalFile>> flowEntry : mapFlowToLFs.entrySet()) {
			// These children use concurrency 1 and report back to this rule when they end, so
			// runningChild reaches zero once they are all done.
			rules.add(new VPLMUpdateRule(this._name, flowEntry.getKey(), flowEntry.getValue(), control) {
				@Override
				public synchronized void end(final FcsSyncServerAbstraction unused) {
					FCSPredictiveSyncRule.this.endChildRule(this);
				}
			});
		}
		return rules;
	}

	protected static class VPLMUpdateRule extends FCSTemporarySyncRule {

		/**
		 * Both constructors replace this initial empty list with the given files, which are then
		 * iterated in their given order.
		 */
		ArrayList<LogicalFile> lfs = new ArrayList<LogicalFile>();

		public VPLMUpdateRule(final String name, final FCSSyncFlow flow, final ArrayList<LogicalFile> files, final FCSSyncControl sync) {
			super(name, flow, sync);
			this.lfs = files;
		}

		/**
		 * Used when a child must run with a concurrency other than one, as the cloud replication
		 * children do.
		 */
		public VPLMUpdateRule(final String name, final FCSSyncFlow flow, final ArrayList<LogicalFile> files, final FCSSyncControl sync, final int concurrency) {
			super(name, flow, sync, concurrency);
			this.lfs = files;
		}

		@Override
		public Iterator<LogicalFile> getIterator(final FcsSyncServerAbstraction backend) throws Exception {
			return this.lfs.iterator();
		}
	}

	@Override
	public Map<String, String> getImportProperties() {
		return this.fetcher.getImportProperties();
	}

	@Override
	public String getBusType() {
		return this.fetcher.getBusType();
	}

}
