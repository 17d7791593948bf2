/*
 * Caches the names of all stores from the backend, together with the location names defined for
 * each store, so that later checks of store and location names need no backend call.
 * fillStoresLocationHash must run first; until then both checks return false.
 */
package com.lanvebex.fcs.syncserver.filemdaccess;

import com.lanvebex.fcs.backend.FcsAbstraction;
import com.lanvebex.fcs.backend.LocationDef;
import com.lanvebex.fcs.backend.Store;
import com.lanvebex.fcs.syncserver.FcsSyncServerAbstraction;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class FileDataService {
	/** Allow the determination of what is a store, and what is a valid
	 * location name for a specific store.
	 **/
	private static HashMap<String, HashSet<String>> _storesLocationHash = new HashMap<String, HashSet<String>>(10);

	/**
	 * Each store's set is put in the map before it is filled, so a store with no location
	 * definitions is still reported by isStore.
	 */
	public static void fillStoresLocationHash(final FcsSyncServerAbstraction backend) throws Exception {
		final FcsAbstraction abstraction = backend.getFCSAbstraction();
		final List<Store> stores = abstraction.listStores();
		for (final Store dbStore : stores) {
			final List<LocationDef> locs = abstraction.listLocationDefs(dbStore.getName());
			final HashSet<String> locTable = new HashSet<String>();
			_storesLocationHash.put(dbStore.getName(), locTable);
			for (final LocationDef locDef : locs) {
				locTable.add(locDef.getName());
			}
		}
	}

	public static boolean isStore(final String storeName) {
		return _storesLocationHash.containsKey(storeName);
	}

	public static boolean isLocation4Store(final String locName, final String storeName) {
		final HashSet<String> locTable = _storesLocationHash.get(storeName);
		// An unknown store yields false instead of a null dereference.
		return (null == locTable) ? false : locTable.contains(locName);
	}

}
