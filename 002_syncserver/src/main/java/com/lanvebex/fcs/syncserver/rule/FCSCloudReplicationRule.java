/*
 * Defines a predictive meta rule that asks its fetcher for the files to replicate, grouped by
 * flow, and creates one temporary child rule per flow, optionally limited to a single store. Each
 * child iterates its given file list with the meta rule's concurrency. When a child ends, it
 * reports its counts back, so the meta rule can tell when every child is done. The rule cannot be
 * imported and reports an empty bus type.
 */
package com.lanvebex.fcs.syncserver.rule;

import com.lanvebex.fcs.backend.model.LogicalFile;
import com.lanvebex.fcs.syncserver.FCSSyncControl;
import com.lanvebex.fcs.syncserver.FCSSyncFlow;
import com.lanvebex.fcs.syncserver.FcsSyncServerAbstraction;
import com.lanvebex.fcs.syncserver.IFCSPredictiveFetcher;

import java.util.ArrayList;
import java.util.Map;

/***
 * This rule is used to replicate all the LF of the matrix that needs to be replicated to clouds
 */
@SuppressWarnings("unchecked")
public class FCSCloudReplicationRule extends FCSPredictiveSyncRule {

	/**
	 * The store to sync; null syncs all stores
	 */
	private String storeToSync;

	/**
	 * Always writable with no inspector. A null storeToSync replicates flows of every store.
	 */
	public FCSCloudReplicationRule(final String name, final SyncTrigger trigger, final IFCSPredictiveFetcher fetcher, final int concurrency, final String storeToSync) {
		super(name, trigger, fetcher, concurrency, false, null);
		this.storeToSync = storeToSync; 
	}

	@Override
	public ArrayList<FCSTemporarySyncRule> getRulesInternal(final FcsSyncServerAbstraction backend, final FCSSyncControl sync) throws Exception {
		final Map<FCSSyncFlow, ArrayList<LogicalFile>> mapFlowToLFs = this.fetcher.getPredictions(backend);
		final ArrayList<FCSTemporarySyncRule> rules = new ArrayList<FCSTemporarySyncRule>(mapFlowToLFs.size());
		for (final Map.Entry<FCSSyncFlow, ArrayList<LogicalFile>> flowEntry : mapFlowToLFs.entrySet()) {
			// Only store specified 
			if (this.storeToSync == null || this.storeToSync.equals(flowEntry.getKey()._store)) {
				rules.add(new FCSCloudTemporarySyncRule(this._name, flowEntry.getKey(), flowEntry.getValue(), sync, this._concurrency, this));
			}
		}
		return rules;
	}

	static class FCSCloudTemporarySyncRule extends VPLMUpdateRule {
		private FCSCloudReplicationRule metarule;

		public FCSCloudTemporarySyncRule(final String name, final FCSSyncFlow flow, final ArrayList<LogicalFile> files, final FCSSyncControl sync,
				final int concurrency, final FCSCloudReplicationRule metarule) {
			super(name, flow, files, sync, concurrency);
			this.metarule = metarule;
		}

		/**
		 * Hands the child's file, size and error counts to the meta rule and lowers its count of
		 * running children.
		 */
		@Override
		public synchronized void end(final FcsSyncServerAbstraction backend) {
			this.metarule.endChildRule(this);
		}

	}

	@Override
	public Map<String, String> getImportProperties() {
		throw new RuntimeException(this.getClass() + "cannot be imported");
	}

	@Override
	public String getBusType() {
		return "";
	}

}
