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
	private String storesToSync;

	/**
	 * Always writable with no inspector. A null storesToSync replicates flows of every store.
	 */
	public FCSCloudReplicationRule(final String name, final SyncTrigger trigger, final IFCSPredictiveFetcher fetcher, final int concurrency, final String storesToSync) {
		super(name, trigger, fetcher, concurrency, false, null);
		this.storesToSync = storesToSync; 
	}

	@Override
	public ArrayList<FCSTemporarySyncRule> getRulesInternal(final FcsSyncServerAbstraction backend, final FCSSyncControl sync) throws Exception {
		final Map<FCSSyncFlow, ArrayList<LogicalFile>> mapFlowToOids = this.fetcher.getPredictions(backend);
		final ArrayList<FCSTemporarySyncRule> rules = new ArrayList<FCSTemporarySyncRule>(mapFlowToOids.size());
		for (final Map.Entry<FCSSyncFlow, ArrayList<LogicalFile>> vpmPivotFlow : mapFlowToOids.entrySet()) {
			// Only store specified 
			if (this.storesToSync == null || this.storesToSync.equals(vpmPivotFlow.getKey()._store)) {
				// The child reports back to this metarule when it ends, so the metarule can know
				// when all children are done.
				rules.add(new FCSCloudTemporarySyncRule(this._name, vpmPivotFlow.getKey(), vpmPivotFlow.getValue(), sync, this._concurrency, this));
			}
		}
		return rules;
	}

	static class FCSCloudTemporarySyncRule extends VPLMUpdateRule {
		private FCSCloudReplicationRule metarule;

		public FCSCloudTemporarySyncRule(final String name, final FCSSyncFlow flow, final ArrayList<LogicalFile> fileIDs, final FCSSyncControl sync,
				final int concurrency, final FCSCloudReplicationRule metarule) {
			super(name, flow, fileIDs, sync, concurrency);
			this.metarule = metarule;
		}

		@Override
		public synchronized void end(final FcsSyncServerAbstraction backend) {
			this.metarule.endChildRule(this);
		}

	}

	@Override
	public Map<String, String> getImportProperties() {
		// Cloud rules are built in code and cannot be recreated from import properties.
		throw new RuntimeException(this.getClass() + "cannot be imported");
	}

	@Override
	public String getBusType() {
		return "";
	}

}
