/*
 * Expands one replication rule into temporary sync rules, one per location definition of each
 * selected store. getRulesInternal reads stores and their location definitions from the provider
 * and builds a flow and a child rule for each pair; each child keeps a reference back to this rule
 * and reports to it through endChildRule when it ends.
 */
package com.lanvebex.fcs.syncserver.rule;

import com.lanvebex.fcs.backend.LocationDef;
import com.lanvebex.fcs.backend.Store;
import com.lanvebex.fcs.syncserver.FCSSyncControl;
import com.lanvebex.fcs.syncserver.FCSSyncFlow;
import com.lanvebex.fcs.syncserver.FCSSyncLogger;
import com.lanvebex.fcs.syncserver.FcsSyncServerAbstraction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FCSCloudFullReplicationRule extends FCSMetaRule {

	/**
	 * Null selects every store; otherwise only the store with this exact name is expanded, so a
	 * name matching no store yields an empty list.
	 */
	private String storeToSync;
	
	public FCSCloudFullReplicationRule(String name, SyncTrigger trigger,
			int concurrency, String storeToSync) {
		super(name, trigger, concurrency, false, null);
		this.storeToSync = storeToSync;
	}

	@Override
	public ArrayList<FCSTemporarySyncRule> getRulesInternal(FcsSyncServerAbstraction provider,
			FCSSyncControl control) throws Exception {
		ArrayList<FCSTemporarySyncRule> list = new ArrayList<FCSTemporarySyncRule>();
		FCSSyncLogger.log(1, this, "getRules");
		List<Store> stores = provider.getFCSAbstraction().listStores();
		for (Store store : stores) {
			// Search all stores only if no specific store is defined
			if ((this.storeToSync != null) && (!this.storeToSync.equals(store.getName())))
				continue;
			List<LocationDef> locationDefs = provider.getFCSAbstraction().listLocationDefs(store.getName());
			for (LocationDef locationDef : locationDefs) {
				// The store name is passed as both the first and third flow arguments, and only
				// the location name differs between flows.
				FCSSyncFlow flow = new FCSSyncFlow(store.getName(), locationDef.getName(), store.getName());
				FCSSyncLogger.log(1, this, "add rule :" + flow.toString());
				// Each child reuses this rule's name and concurrency.
				list.add(new FCSCloudFullTemporarySyncRule(_name, flow, control,
						_concurrency, this));
			}
		}

		return list;
	}

	static class FCSCloudFullTemporarySyncRule extends FCSTemporarySyncRule {

		private FCSCloudFullReplicationRule metarule;

		public FCSCloudFullTemporarySyncRule(String name, FCSSyncFlow flow, FCSSyncControl control,
				int concurrency, FCSCloudFullReplicationRule metarule) {
			super(name, flow, control, concurrency);
			this.metarule = metarule;
		}

		@Override
		public synchronized void end(FcsSyncServerAbstraction provider) {
			metarule.endChildRule(this);
		}

	}

	@Override
	public String getBusType() {
		return "";
	}

	@Override
	public Map<String, String> getImportProperties() {
		// Always throws, so this rule offers no import properties.
		throw new RuntimeException(getClass() + "cannot be imported");
	}

}
