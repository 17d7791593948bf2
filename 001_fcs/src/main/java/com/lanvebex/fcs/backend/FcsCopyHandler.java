/*
 * Copies files between FCS stores and locations. processCopy opens a transaction when none is
 * active and copies either every pair or only the pairs returned by splitList. It then groups the
 * pairs by source and destination store and location, sends each group through MCopyHandler, and
 * finishes check-in with FcsCheckinHandler.checkinFCSEnd. Grouping fills in missing destination
 * stores and locations directly on the LogicalFile objects, so the caller's CopyPairs are changed.
 * When sync to central at check-in is enabled, same-location copies can queue deferred
 * synchronizer jobs that run after commit.
 */
package com.lanvebex.fcs.backend;

import com.lanvebex.fcs.backend.model.LogicalFile;
import com.lanvebex.fcs.backend.model.PhysicalFile;
import com.lanvebex.fcs.backend.model.PhysicalFileAtCheckin;
import com.matrixone.client.fcs.FcsVersion;
import com.matrixone.fcs.common.FcsAgent;
import com.matrixone.fcs.common.FcsResources;
import com.matrixone.fcs.common.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FcsCopyHandler {

	/**
	 * Copies the given pairs, opening and closing a transaction when none is
	 * already active.
	 * 
	 * @param fcsAbstraction
	 * @param passport
	 * @param bops
	 * @throws Exception
	 */
	public static void processCopy(FcsAbstraction fcsAbstraction, String passport, List<CopyPair> bops) throws Exception {
		ProbeBackend probe = new ProbeBackend(fcsAbstraction, "Copy");

		boolean noError = false;
		FcsCommonFunctions.setUpAuth(fcsAbstraction);
		Logger.log("Entering processCopy");

		// toBeClosed marks that this call opened the transaction and so must commit or abort it.
		// It is cleared before commit, so a failing commit is not followed by an abort.
		boolean toBeClosed = false;
		if (!FcsCommonFunctions.inTransaction(fcsAbstraction)) {
			fcsAbstraction.start(true);
			toBeClosed = true;
		}
		try {

			StreamMngmtPolicy streamMngmtPolicy = new StreamMngmtPolicy();
			streamMngmtPolicy.zipPolicy = StreamCompressionPolicy.FileExtension;
			streamMngmtPolicy.probe = probe;
			probe.setNbFile(bops.size());

			// The setting defaults to false, so the copy-on-write path is the default and the
			// standard path runs only when it is set.
			if (FcsResources.get("MX_ADKCOPY_COPYONWRITE_SUPPRESS", false)) {
				processCopyStandard(fcsAbstraction, passport, bops, streamMngmtPolicy);
			} else {
				processCopyCOW(fcsAbstraction, passport, bops, streamMngmtPolicy);
			}
			if (toBeClosed) {
				toBeClosed = false;
				fcsAbstraction.commit();
			}
			noError = true;
		} catch (Exception e) {
			// A failure during abort is swallowed so that the original exception is the one
			// rethrown.
			try {
				if (toBeClosed) {
					fcsAbstraction.abort();
				}
			} catch (Exception ignored) {
			}
			throw e;
		} finally {
			probe.end(noError);
		}
	}

	/**
	 * Copies every pair and passes all copied files to checkinFCSEnd.
	 */
	private static void processCopyStandard(FcsAbstraction fcsAbstraction, String passport, List<CopyPair> bops,
			StreamMngmtPolicy streamMngmtPolicy) throws Exception {
		List<PhysicalFileAtCheckin> cleanBops = processCopyInternal(fcsAbstraction, passport, bops, streamMngmtPolicy);
		FcsCheckinHandler.checkinFCSEnd(fcsAbstraction, cleanBops, false);
	}

	private static void processCopyCOW(FcsAbstraction fcsAbstraction, String passport, List<CopyPair> bops,
			StreamMngmtPolicy streamMngmtPolicy) throws Exception {
		// Only the pairs returned by splitList are copied. When it returns none, nothing is copied
		// and checkinFCSEnd is not called.
		List<CopyPair> slots = fcsAbstraction.splitList(bops);
		if (slots.size() > 0) {
			List<PhysicalFileAtCheckin> cleanSlots = processCopyInternal(fcsAbstraction, passport, slots,
					streamMngmtPolicy);
			FcsCheckinHandler.checkinFCSEnd(fcsAbstraction, cleanSlots, false);
		}
	}

	private static List<PhysicalFileAtCheckin> processCopyInternal(FcsAbstraction fcsAbstraction, String passport,
			List<CopyPair> bops, StreamMngmtPolicy streamMngmtPolicy) throws Exception {
		List<PhysicalFileAtCheckin> session = new ArrayList<>();
		List<PhysicalFile> parentBops = processCopy(fcsAbstraction, passport, bops, streamMngmtPolicy);
		for (PhysicalFile bop : parentBops) {
			// Each copied file is wrapped with the flag set to true before being handed to
			// checkinFCSEnd.
			session.add(new PhysicalFileAtCheckin(bop, true));
		}
		return session;
	}

	/**
	 * Groups by locations the CopyPairs and send the copy order to FCS to create
	 * the destination copy at those locations
	 * 
	 * @param fcsAbstraction
	 * @param passport
	 * @param copyPairs
	 * @param streamMngmtPolicy
	 * @return
	 * @throws Exception
	 */
	public static List<PhysicalFile> processCopy(FcsAbstraction fcsAbstraction, String passport,
			List<CopyPair> copyPairs, StreamMngmtPolicy streamMngmtPolicy) throws Exception {
		// An empty list returns at once, before the post-commit handler is looked up and before
		// the policy limits are changed.
		if (copyPairs.size() == 0) {
			Logger.log("processCopy called with empty file list", 3);
			return new ArrayList<PhysicalFile>(0);
		}

		PostCommitHandler handler = null;
		if (fcsAbstraction.doSyncToCentralAtCheckin()) {
			handler = fcsAbstraction.getPostCommitHandler();
		}

		streamMngmtPolicy.fileNumberMax = fcsAbstraction.getSyncMaxFile();
		// The maximum sync size is multiplied as megabytes into bytes, so 100 becomes 104857600.
		// The L suffixes keep the product a long.
		streamMngmtPolicy.fileSizeMax = fcsAbstraction.getSyncMaxSize() * 1024L * 1024L;

		Collection<ReplicationGroup> slots = groupByLocations(fcsAbstraction, passport, copyPairs);
		List<PhysicalFile> bopsCopy = new ArrayList<PhysicalFile>();
		for (ReplicationGroup slot : slots) {
			LocationDef requestedLocationDef = fcsAbstraction.getLocationDef(slot.key.dstLocation, slot.key.dstStore);
			// Multi-file copy needs all of these: a file or s3 protocol, fast sync turned on, a
			// destination FCS newer than R212, and MCopy not disabled. In any other case
			// fileNumberMax is forced to 1. Because the same policy object is shared by every
			// slot, that value stays at 1 for the later slots in this call.
			boolean protocolSupportMCopy = requestedLocationDef.getProtocol().equals("file")
					|| requestedLocationDef.getProtocol().equals("s3");
			Logger.log("dest FCS protocol support MCopy " + protocolSupportMCopy);
			String copyUrl = fcsAbstraction.getURL("copy", true, null, requestedLocationDef, passport);
			boolean fcs_bucket_sync_setting = fcsAbstraction.isFastSyncOn();
			Logger.log("fcssetting bucket sync :" + fcs_bucket_sync_setting);
			boolean fcsVersionSupportMCopy = false;
			if (fcs_bucket_sync_setting) {
				// The destination's version is queried over copyUrl only when fast sync is on.
				// Otherwise fcsVersionSupportMCopy stays false.
				FcsVersion fcsVersion = FcsAgent.getFCSVersion(copyUrl);
				Logger.log("processCopy dest FCS " + copyUrl + " version is " + fcsVersion.getVersionString());
				/**
				 * so Fcs Version with version <= 212 do NOT support multiple file copy
				 */
				fcsVersionSupportMCopy = FcsVersion.R212.IsStrictlyOlderVersionThan(fcsVersion);
			}
			if (!fcsVersionSupportMCopy || !protocolSupportMCopy || FcsResources.isMCopyDisabled()) {
				Logger.log("processCopy using mono file copy service");
				streamMngmtPolicy.fileNumberMax = 1;
			} else {
				Logger.log("processCopy using multiple files copy service");
			}
			List<PhysicalFile> bpsMCopy = MCopyHandler.processCopy(fcsAbstraction, passport, slot, streamMngmtPolicy);
			bopsCopy.addAll(bpsMCopy);
			if (null != handler) {
				// Deferred synchronizer jobs are queued only for groups whose source and
				// destination locations match, and only when a handler was obtained above.
				if (slot.key.srcLocation.equals(slot.key.dstLocation)) {
					LocationDef lastLocationDef = null;
					for (PhysicalFile dstDocument : bpsMCopy) {
						// The LocationDef is looked up again only when the store changes between
						// consecutive documents, using the store as both the location and store
						// argument. A job is added when that location's name differs from the
						// document's locationOverride.
						if (lastLocationDef == null || !dstDocument.logical.store.equals(lastLocationDef.getStorename())) {
							lastLocationDef = fcsAbstraction.getLocationDef(dstDocument.logical.store,
									dstDocument.logical.store);
						}
						if (!lastLocationDef.getName().equals(dstDocument.logical.locationOverride))
							handler.addPostCommitJob(new FcsCheckoutHandler.DeferredSynchronizer(fcsAbstraction, null,
									Arrays.asList(dstDocument), lastLocationDef.getName()));
					}
				}
			}
		}
		return bopsCopy;
	}

	/**
	 * Distribute a list of CopyPair to ReplicationKey that represents all the
	 * copy/replication needed. The key holds the origin and destination stores and
	 * locations.
	 * 
	 * @param fcsAbstraction
	 * @param passport
	 * @param copyPairs
	 * @return
	 * @throws Exception
	 */
	protected static Collection<ReplicationGroup> groupByLocations(FcsAbstraction fcsAbstraction, String passport,
			List<CopyPair> copyPairs) throws Exception {
		// groupsByReplication holds a first grouping of the input. groupsByLocation collects the
		// groups that are actually returned.
		HashMap<ReplicationKey, ReplicationGroup> groupsByReplication = new HashMap<>(33);
		HashMap<ReplicationKey, ReplicationGroup> groupsByLocation = new HashMap<>(33);

		groupByReplication(fcsAbstraction, copyPairs, groupsByReplication);

		for (Map.Entry<ReplicationKey, ReplicationGroup> entry : groupsByReplication.entrySet()) {
			ReplicationKey key = entry.getKey();
			// Same-location groups are merged into the result through ReplicationGroup.add, which
			// skips pairs already present.
			if (key.srcLocation.equals(key.dstLocation)) {
				ReplicationGroup slot = groupsByLocation.get(key);
				if (slot == null) {
					slot = new ReplicationGroup(key);
					groupsByLocation.put(key, slot);
				}
				entry.getValue().bops.forEach(slot::add);
			} else {
				// copyPairs is replaced by the trigger's result. Any later cross-location entry
				// then triggers on that returned list, not on the original one.
				copyPairs = fcsAbstraction.callReplicationTrigger(passport, copyPairs,
						fcsAbstraction.getLocationDef(key.dstLocation, key.dstStore));
				// The whole returned list is regrouped into the result, not just this key's pairs.
				// Pairs already grouped are skipped by ReplicationGroup.add.
				groupByReplication(fcsAbstraction, copyPairs, groupsByLocation);
			}
		}

		return groupsByLocation.values();
	}

	private static void groupByReplication(FcsAbstraction fcsAbstraction, List<CopyPair> copyPairs,
			HashMap<ReplicationKey, ReplicationGroup> result) throws Exception {
		boolean noSyncOnCopy = fcsAbstraction.getNoSyncOnCopy();

		ReplicationKey key;
		ReplicationGroup slot;

		for (CopyPair pair : copyPairs) {
			PhysicalFile srcDoc = pair.srcfile;
			LogicalFile dstFile = pair.destfile;
			// With no destination store, noSyncOnCopy makes the destination inherit the source's
			// store and location. Otherwise the default store is used, falling back to the source
			// store, and the location comes from that store's LocationDef.
			if (FcsResources.isNull(dstFile.store)) {

				if (noSyncOnCopy) {

					dstFile.store = srcDoc.logical.store;

					dstFile.locationOverride = srcDoc.location;
				} else {

					String store = fcsAbstraction.getDefaultStore(dstFile);
					if (FcsResources.isNull(store)) {
						store = srcDoc.logical.store;
					}
					dstFile.store = store;

					dstFile.locationOverride = fcsAbstraction.getLocationDef(null, store).getName();
				}
			} else {

				// With a store given but no location, the source location is reused only when
				// noSyncOnCopy is set and the source and destination stores match. Otherwise the
				// store's default location is used.
				if (FcsResources.isNull(dstFile.locationOverride)) {
					if (noSyncOnCopy && srcDoc.logical.store.equals(dstFile.store)) {
						dstFile.locationOverride = srcDoc.location;
					} else {
						dstFile.locationOverride = fcsAbstraction.getLocationDef(null, dstFile.store).getName();
					}
				}

			}

			// The constructor takes its arguments in this order: source store, destination store,
			// source location, destination location.
			key = new ReplicationKey(srcDoc.logical.store, dstFile.store, srcDoc.location, dstFile.locationOverride);

			slot = result.get(key);
			if (slot == null) {
				slot = new ReplicationGroup(key);
				result.put(key, slot);
			}
			slot.add(pair);
		}
	}

	/**
	 * Used as a HashMap key. Two keys are equal when all four strings match, and hashCode combines
	 * the same four fields.
	 */
	static class ReplicationKey {
		final String srcStore;
		final String dstStore;
		final String srcLocation;
		final String dstLocation;

		public ReplicationKey(String src, String dst, String srcLoc, String dstFile) {
			srcStore = src;
			dstStore = dst;
			srcLocation = srcLoc;
			dstLocation = dstFile;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ReplicationKey other = (ReplicationKey) obj;
			if (dstLocation.equals(other.dstLocation) && dstStore.equals(other.dstStore)
					&& srcLocation.equals(other.srcLocation) && srcStore.equals(other.srcStore))
				return true;
			return false;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((dstLocation == null) ? 0 : dstLocation.hashCode());
			result = prime * result + ((dstStore == null) ? 0 : dstStore.hashCode());
			result = prime * result + ((srcLocation == null) ? 0 : srcLocation.hashCode());
			result = prime * result + ((srcStore == null) ? 0 : srcStore.hashCode());
			return result;
		}
	}

	static class ReplicationGroup {
		ReplicationKey key;
		List<CopyPair> bops;

		public ReplicationGroup(ReplicationKey k) {
			key = k;
			bops = new ArrayList<>();
		}

		/**
		 * Duplicates are found with a linear contains scan using CopyPair.equals, then logged and
		 * dropped, so each group keeps a pair only once.
		 */
		public void add(CopyPair pair) {
			if (bops.contains(pair)) {
				Logger.log("Copy Pair (" + pair.toString() + ") already in copy list, ignoring");
			} else {
				bops.add(pair);
			}
		}
	}
}
