/*
 * Replicates a group of files from one store location to another through the FCS client, splitting
 * the copy pairs into batches bounded by the policy's file-count and byte limits. processCopy
 * walks the pairs in order and adds each one to an inner ticket and to a FileCopyData entry. The
 * inner ticket is a checkout on the source (pull), or a checkin on the destination when the source
 * gives no FCS URL (push). Each full batch goes to sendCopy, which wraps the inner ticket inside a
 * multiCopy ticket and sends it. In pull mode, files at or above the size limit skip batching and
 * go alone through sendMultichannelCopy. Both senders turn the receipt into physical files with
 * buildPhysicals, and may attach a SyncMonitor that reports progress to OperationStatus.
 */
package com.lanvebex.fcs.backend;

import com.lanvebex.fcs.backend.model.LogicalFile;
import com.lanvebex.fcs.backend.model.PhysicalFile;
import com.matrixone.client.fcs.FcsClient;
import com.matrixone.client.fcs.FcsVersion;
import com.matrixone.client.fcs.StatusMonitor2;
import com.matrixone.fcs.common.CheckinResponse;
import com.matrixone.fcs.common.CheckoutData;
import com.matrixone.fcs.common.FcsAgent;
import com.matrixone.fcs.common.FcsResources;
import com.matrixone.fcs.common.FileCopyData;
import com.matrixone.fcs.common.FileURLDurationPolicy;
import com.matrixone.fcs.common.JobReceipt;
import com.matrixone.fcs.common.JobTicket;
import com.matrixone.fcs.common.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MCopyHandler {

	/**
	 * Returns the new physical files of every batch in send order, one per copy pair, since
	 * buildPhysicals rejects a receipt whose response count differs. Both location definitions are
	 * resolved before the empty check, so an empty group still looks them up but sends nothing.
	 */
	public static List<PhysicalFile> processCopy(final FcsAbstraction abs, final String passport, final FcsCopyHandler.ReplicationGroup replicationGroup, final StreamMngmtPolicy policy) throws Exception {
		final ArrayList<PhysicalFile> result = new ArrayList<>(replicationGroup.bops.size());

		final TicketParam param = new TicketParam(passport);
		final boolean syncCKSumCHK = abs.isSyncCKSumCHKOn();
		final boolean compress = abs.isZipSyncOn();

		final LocationDef dstLoc = abs.getLocationDef(replicationGroup.key.dstLocation, replicationGroup.key.dstStore);
		final LocationDef srcLoc = abs.getLocationDef(replicationGroup.key.srcLocation, replicationGroup.key.srcStore);
		final boolean disableCompressedFile = abs.isCompressionDisableBetween(srcLoc, dstLoc);
		LinkedList<LogicalFile> destFiles;

		if (replicationGroup.bops.size() == 0) {
			return result;
		}
		JobTicket ticket = FcsCommonFunctions.createTicketForReplication(abs, "checkout", param, srcLoc, dstLoc.getName());
		// The mode is fixed once for the whole group: it decides which inner ticket type each
		// later batch gets and which location receives the multiCopy ticket in sendCopy.
		boolean pushing = FcsResources.isNull(ticket.getFcsURL());
		if (pushing) { // no FCS URL for the source: build a check-in ticket on the destination instead
			ticket = FcsCommonFunctions.createTicketForReplication(abs, "checkin", param, dstLoc, srcLoc.getName());
		}

		destFiles = new LinkedList<>();
		List<CopyPair> currentCopyPairs = new ArrayList<>();

		// Sticky within a batch: once any file in it needs compression, the whole batch is
		// streamed as zip. It is reset to false after each flush.
		boolean currentCompressionMode = false;

		FileCopyData copyTicket = new FileCopyData(srcLoc.getName(), srcLoc.getStorename(), dstLoc.getName(), dstLoc.getStorename());

		// currentIndex counts the files in the open batch and doubles as their correlation ID, so
		// IDs restart at "0" in every batch.
		int currentIndex = 0;
		long currentBatchSize = 0;
		for (CopyPair copyPair : replicationGroup.bops) {
			final PhysicalFile srcFile = copyPair.srcfile;
			final LogicalFile destFile = copyPair.destfile;
			final long copyPairSize = srcFile.logical.size;
			// The destination size is taken from the source before anything else, because
			// SyncMonitor totals and the checkin data read destFile.size.
			destFile.size = copyPairSize;

			// we check the intermediary condition before adding one more file
			// if we add 1 the total size / file number might be greater
			if (copyPairSize < policy.fileSizeMax && currentIndex > 0 && (currentIndex >= policy.fileNumberMax || currentBatchSize + copyPairSize >= policy.fileSizeMax)) {

				// Example with fileNumberMax 3 and fileSizeMax 100: a batch holding two files of
				// 60 bytes in total meets a 50-byte file; 60 + 50 >= 100, so the batch is sent
				// first. A file of 150 never triggers a flush here. In pull mode it goes
				// multichannel. In push mode it joins the open batch.
				result.addAll(sendCopy(abs, passport, param, srcLoc, dstLoc, copyTicket, pushing, currentIndex, currentBatchSize, ticket, syncCKSumCHK, currentCompressionMode, destFiles, policy, currentCopyPairs));

				currentIndex = 0;
				currentBatchSize = 0;
				currentCompressionMode = false;
				// Sent tickets already hold their requests, so a fresh FileCopyData and inner
				// ticket are built. destFiles and currentCopyPairs are emptied by sendCopy itself.
				copyTicket = new FileCopyData(srcLoc.getName(), srcLoc.getStorename(), dstLoc.getName(), dstLoc.getStorename());

				if (pushing) {
					ticket = FcsCommonFunctions.createTicketForReplication(abs, "checkin", param, dstLoc, srcLoc.getName());
				} else {
					ticket = FcsCommonFunctions.createTicketForReplication(abs, "checkout", param, srcLoc, dstLoc.getName());
				}
			}

			boolean requireCompression = false;

			// ForceZIP compresses every file. Otherwise a file is compressed only when zip sync is
			// on, compression is not disabled between these two locations and the file is not
			// already compressed.
			if (policy.zipPolicy == StreamCompressionPolicy.ForceZIP) {
				Logger.log("processCopy force Zip stream handler");
				requireCompression = true;
			} else {
				if (compress && !disableCompressedFile && FcsCommonFunctions.isCompressedFile(abs, srcFile.logical.name) == false) {
					Logger.log("processCopy Inter-site file " + srcFile.logical.name + " not compressed -> zip checkout");
					requireCompression = true;
				}
			}

			if (!pushing) {
				// A large file is copied on its own. The continue skips the counters, destFiles,
				// copyTicket and the compression flag, so it leaves the open batch untouched.
				if (copyPairSize >= policy.fileSizeMax && copyPairSize > 1024) {
					//multi channel
					result.addAll(sendMultichannelCopy(abs, passport, param, dstLoc, srcLoc, srcFile, destFile, requireCompression, syncCKSumCHK, policy));
					continue;
				} else {
					// The correlation ID is the file's position in the batch; the third file of a
					// batch gets "2".
					String correlationID = Integer.toString(currentIndex);
					ticket.addLocation(srcLoc.asFCSLoc());
					ticket.addRequest(new CheckoutData(srcLoc.getName(), srcLoc.getStorename(), srcFile.hashname, srcFile.logical.name, correlationID, copyPairSize, null, srcFile.logical.checksum, srcLoc.isChecksum(), srcLoc.isChecksumWarnOnly(), abs.getAdditionalInfo(srcFile.logical)));
				}
			} else {
				// In push mode the correlation ID is stored on the destination file, which its
				// checkin data then carries.
				destFile.corelationID = Integer.toString(currentIndex);
				ticket.addRequest(destFile.getCheckinData(dstLoc.isChecksum(), abs.getAdditionalInfo(destFile), new FcsCheckinElement(destFile)));
				ticket.addLocation(dstLoc.asFCSLoc());
			}
			currentIndex++;
			currentBatchSize = currentBatchSize + copyPairSize;

			destFiles.add(destFile);
			currentCopyPairs.add(copyPair);
			// Every batched file gets an entry here in both modes, in the same order as
			// currentCopyPairs, which buildPhysicals depends on.
			copyTicket.addToFilesMap(destFile.name, srcFile.hashname, copyPairSize, srcFile.logical.checksum, srcLoc.isChecksum(), srcLoc.isChecksumWarnOnly(), abs.getAdditionalInfo(destFile));

			if (!currentCompressionMode) {
				currentCompressionMode = requireCompression;
			}
		}

		// Sends the last, partial batch. If every file went multichannel, destFiles is empty and
		// nothing more is sent.
		if (destFiles.size() > 0) {
			result.addAll(sendCopy(abs, passport, param, srcLoc, dstLoc, copyTicket, pushing, currentIndex, currentBatchSize, ticket, syncCKSumCHK, currentCompressionMode, destFiles, policy, currentCopyPairs));
		}

		return result;
	}

	/**
	 * Wraps the inner ticket into a multiCopy ticket and sends it. In pull mode the multiCopy
	 * ticket goes to the destination, in push mode to the source. It then parses the receipt, and
	 * only after that empties the two lists that processCopy keeps reusing. If sending throws, the
	 * lists stay filled and the exception leaves processCopy.
	 */
	private static List<PhysicalFile> sendCopy(final FcsAbstraction abs, String passport, final TicketParam param, final LocationDef srcLoc, final LocationDef dstLoc, final FileCopyData copyTicket, final Boolean pushing, int currentIndex, long currentBatchSize,
			final JobTicket ticket, final boolean syncCKSumCHK, final boolean currentCompressionMode, final LinkedList<LogicalFile> destFiles, final StreamMngmtPolicy policy, final List<CopyPair> currentCopyPairs) throws Exception {

		JobTicket mTicket;
		if (!pushing) { // multi copy ticket is sent to the destination location
			mTicket = FcsCommonFunctions.createTicket(abs, "multiCopy", param, dstLoc, true);
		} else { // multi copy ticket is sent to the source location
			mTicket = FcsCommonFunctions.createTicket(abs, "multiCopy", param, srcLoc, true);
		}

		if (syncCKSumCHK) {
			mTicket.addCKSumCHK(syncCKSumCHK);
		}

		mTicket.addLocation(dstLoc.asFCSLoc());
		mTicket.addLocation(srcLoc.asFCSLoc());

		// Both tickets carry the same batch totals, e.g. 3 files and 210 bytes.
		ticket.setTotalTransferBytes(currentBatchSize);
		ticket.setFileCount(currentIndex);

		mTicket.setTotalTransferBytes(currentBatchSize);
		mTicket.setFileCount(currentIndex);

		if (currentCompressionMode == true) {
			ticket.setStreamHandlerType("zip");
			mTicket.setStreamHandlerType("zip");
		}

		// The embedded map hands the inner ticket's action URL, its exported form and the push
		// flag to the FCS that runs the multiCopy, so it can carry out the inner checkout or
		// checkin.
		HashMap<String, String> zipMap = new HashMap<>();
		final FcsTicketWrapper ticketWrapper = new FcsTicketWrapper(ticket);
		zipMap.put("url", ticketWrapper.getActionURL());
		zipMap.put(FcsClient.resolveFcsParam("jobTicket"), ticketWrapper.getExportString());
		zipMap.put("pushingMode", Boolean.toString(pushing));

		final StatusMonitor2 monitor;

		// Servers older than R419 get the no-op monitor. Newer ones report progress through
		// SyncMonitor into the sync records and OperationStatus.
		if (FcsAgent.getFCSVersion(mTicket.getFcsURL()).IsStrictlyOlderVersionThan(FcsVersion.R419)) {
			monitor = FcsClient.NULL_MONITOR;
		} else {
			monitor = new SyncMonitor(abs, dstLoc, destFiles, policy.operationStatus);
		}

		copyTicket.setEmbededTicket(zipMap);
		mTicket.addRequest(copyTicket);

		final String action = mTicket.getAction();

		final FcsTicketWrapper wrapper = new FcsTicketWrapper(mTicket);
		final String authenticationUrl = wrapper.getActionURL();
		final String contents = wrapper.getExportString();
		// fcsEnd is skipped when sendTicket throws.
		policy.probe.fcsStart();
		final String receipt = FcsClient.sendTicket(action, contents, authenticationUrl, mTicket.getMCSInfo().getCookieString(), null, passport, true, monitor);
		policy.probe.fcsEnd();
		// Built before the clear below, because buildPhysicals reads currentCopyPairs by index.
		final List<PhysicalFile> result = buildPhysicals(receipt, currentCopyPairs);
		currentCopyPairs.clear();
		destFiles.clear();
		return result;
	}

	/**
	 * Copies one large file in pull mode. A multiCopy ticket goes to the destination, and an inner
	 * checkout ticket on the source is embedded, with an empty correlation ID. A download URL for
	 * the file is embedded as FdlUrl.
	 */
	private static List<PhysicalFile> sendMultichannelCopy(
			final FcsAbstraction abs,
			final String passport,
			final TicketParam param,
			final LocationDef dstLoc,
			final LocationDef srcLoc,
			final PhysicalFile srcFile,
			final LogicalFile destFile,
			boolean requireCompression,
			final boolean syncCKSumCHK,
			final StreamMngmtPolicy policy) throws Exception {

		final JobTicket ticket = FcsCommonFunctions.createTicket(abs, "multiCopy", param, dstLoc, true);
		JobTicket checkOutTicket = FcsCommonFunctions.createTicketForReplication(abs, "checkout", param, srcLoc, dstLoc.getName());
		checkOutTicket.addRequest(new CheckoutData(srcLoc.getName(), srcLoc.getStorename(), srcFile.hashname, srcFile.logical.name, "", srcFile.logical.size, null, srcFile.logical.checksum, srcLoc.isChecksum(), srcLoc.isChecksumWarnOnly(),
				abs.getAdditionalInfo(srcFile.logical)));
		checkOutTicket.setTotalTransferBytes(srcFile.logical.size);
		checkOutTicket.setFileCount(1);
		ticket.setTotalTransferBytes(srcFile.logical.size);
		ticket.setFileCount(1);

		final ArrayList<PhysicalFile> physicals = new ArrayList<>();
		physicals.add(srcFile);

		// The URL lifetime passed in is the maximum ticket age multiplied by 1000.
		final Map<String, String> urls = FcsCheckoutHandler.createURLs(abs, physicals, passport, new FileURLDurationPolicy(1000 * FcsResources.getMaxTicketAge()), null);

		// URLs are keyed by the source logical file's correlation ID. If no entry exists, FdlUrl
		// is null.
		final String fdlURL = urls.get(srcFile.logical.corelationID);

		HashMap<String, String> zipMap = new HashMap<>();
		final FcsTicketWrapper ticketWrapper = new FcsTicketWrapper(checkOutTicket);
		zipMap.put("url", ticketWrapper.getActionURL());
		zipMap.put(FcsClient.resolveFcsParam("jobTicket"), ticketWrapper.getExportString());
		zipMap.put("FdlUrl", fdlURL);

		// Unlike the batched path, compression is also flagged inside the embedded map with "zip"
		// set to "true".
		if (requireCompression) {
			zipMap.put("zip", "true");
			ticket.setStreamHandlerType("zip");
			checkOutTicket.setStreamHandlerType("zip");
		}

		if (syncCKSumCHK) {
			ticket.addCKSumCHK(syncCKSumCHK);
		}

		ticket.addLocation(srcLoc.asFCSLoc());
		ticket.addLocation(dstLoc.asFCSLoc());

		// The source store name here comes from the file's logical record, not from srcLoc.
		final FileCopyData copyTicket = new FileCopyData(srcLoc.getName(), srcFile.logical.store, dstLoc.getName(), dstLoc.getStorename());
		copyTicket.addToFilesMap(destFile.name, srcFile.hashname, srcFile.logical.size, srcFile.logical.checksum, srcLoc.isChecksum(), srcLoc.isChecksumWarnOnly(), abs.getAdditionalInfo(destFile));
		final LinkedList<LogicalFile> destFiles = new LinkedList<>();
		destFiles.add(destFile);

		final StatusMonitor2 monitor;

		if (FcsAgent.getFCSVersion(ticket.getFcsURL()).IsStrictlyOlderVersionThan(FcsVersion.R419)) {
			monitor = FcsClient.NULL_MONITOR;
		} else {
			monitor = new SyncMonitor(abs, dstLoc, destFiles, policy.operationStatus);
		}

		copyTicket.setEmbededTicket(zipMap);
		ticket.addRequest(copyTicket);

		String action = ticket.getAction();

		final FcsTicketWrapper wrapper = new FcsTicketWrapper(ticket);
		String authenticationUrl = wrapper.getActionURL();
		String contents = wrapper.getExportString();
		policy.probe.fcsStart();
		String receipt = FcsClient.sendTicket(action, contents, authenticationUrl, ticket.getMCSInfo().getCookieString(), null, passport, true, monitor);
		policy.probe.fcsEnd();

		// A one-element pair list lets buildPhysicals apply the same count and size checks as for
		// a batch.
		List<CopyPair> copyPairs = new ArrayList<>(1);
		copyPairs.add(new CopyPair(srcFile, destFile));
		return buildPhysicals(receipt, copyPairs);
	}


	/**
	 * Responses are matched to copy pairs by index, so the receipt must list them in the order the
	 * requests were added. A count mismatch throws before any file is built. A size mismatch on
	 * any entry throws and discards the whole batch result.
	 */
	private static List<PhysicalFile> buildPhysicals(final String receipt,  final List<CopyPair> currentCopyPairs) throws Exception {

		Logger.log("FCS returns receipt");
		final JobReceipt<CheckinResponse> jobReceipt = new JobReceipt<>(receipt, CheckinResponse::new);

		final List<CheckinResponse> responses = jobReceipt.getResponses();

		if (currentCopyPairs.size() != responses.size()) {
			throw new Exception("FCS Synchronization error Invalid number of files");
		}
		final List<PhysicalFile> replicatedFiles = new ArrayList<>(responses.size());
		for (int i = 0; i < responses.size(); i++) {
			CheckinResponse response = responses.get(i);
			final LogicalFile destFile = currentCopyPairs.get(i).destfile;
			final PhysicalFile physicalFile = destFile.newPhysical();
			physicalFile.hashname = response.getHashName();
			physicalFile.location = response.getLocation();
			physicalFile.logical = destFile;
			// The destination checksum is replaced only when the server returned one; otherwise
			// the value copied from the source stays.
			if (!FcsResources.isNull(response.getChecksum())) {
				destFile.checksum = response.getChecksum();
			}
			// keep the source file id when source and destination are the same logical file
			if (currentCopyPairs.get(i).srcfile.logical.equals(destFile)) {
				destFile.fileID = currentCopyPairs.get(i).srcfile.logical.fileID;
			}
			// Compares against the source size; destFile.size was set to the same value in
			// processCopy.
			if (response.getSizeInLong() != currentCopyPairs.get(i).srcfile.logical.size) {
				throw new Exception("Incorrect file size of : " + physicalFile + " at copy end");
			}

			replicatedFiles.add(physicalFile);
		}
		return replicatedFiles;
	}

	/**
	 * Receives transfer progress and steps through the destination files in batch order. Each call
	 * adds bytes to the OperationStatus entry, and bytes are written to the sync records of files
	 * that have an ID. The constructor calls next() straight away, so an empty file list throws
	 * NoSuchElementException. sendCopy is only reached with a non-empty list.
	 */
	public static class SyncMonitor implements StatusMonitor2 {
		/**
		 * Bytes reported for the current file; totalStatus holds bytes reported for the whole
		 * transfer.
		 */
		long curFileStatus = 0;
		long totalStatus = 0;
		FcsAbstraction abs;
		LocationDef destLoc;
		List<String> ids;
		Iterator<LogicalFile> filesItr;
		LogicalFile cur;
		String id;
		long totalByteCount;

		/**
		 * Starting at 0 makes the first updatedb call write to the database.
		 */
		long lastDBupdate = 0;
		long unwrittenBytes = 0;

		boolean endfile;
		/**
		 * The first pass sums sizes and collects non-null file IDs. A second iterator is then
		 * taken to step through the files one endFile at a time.
		 */
		public SyncMonitor(FcsAbstraction abs, LocationDef destLoc, LinkedList<LogicalFile> files, String id) {
			filesItr = files.iterator();
			this.abs = abs;
			this.id = id;
			totalByteCount = 0;
			this.destLoc=destLoc;
			ids = new ArrayList<>(files.size());
			while(filesItr.hasNext()) {
				LogicalFile n=filesItr.next();
				if (!FcsResources.isNull(n.fileID)) {
					ids.add(n.fileID);
				}
				totalByteCount+=n.size;
			}
			filesItr = files.iterator();
			start(totalByteCount, files.size());
			cur=filesItr.next();
			startFile(cur.name, cur.size);
			endfile=false;
		}

		@Override
		public void debug(String message) {
		}

		@Override
		public void end() {
			// Reports whatever the byte updates fell short of; with 300 bytes expected and 250
			// reported, 50 more are recorded.
			updatedb(totalByteCount-totalStatus);
			Logger.log("Sync","End");
		}

		@Override
		public void endFile() {
			// Tops the current file up to its full size; a 100-byte file with 80 reported adds 20.
			totalStatus+=cur.size-curFileStatus;
			updatedb(cur.size-curFileStatus);
			curFileStatus=0;
			Logger.log("Sync","End file");
			if(filesItr.hasNext()) {
				cur=filesItr.next();
				startFile(cur.name, cur.size);
			} else {
				endfile=true;
			}
		}

		@Override
		public void info(String message) {
		}

		@Override
		public void start(long totalBytes, int fileCount) {
			Logger.log("Sync", "Start for "+totalBytes+" Bytes and "+fileCount+" files");
		}

		@Override
		public void startFile(String fileName, long size) {
			Logger.log("Sync", "Start of "+fileName+ " for "+size+" Bytes");
		}

		@Override
		public void updateStatus(int nbBytes) {
			curFileStatus+=nbBytes;
			totalStatus+=nbBytes;
			if(!endfile) {
				// A zero-size file shows 100% instead of dividing by zero.
				int percent=cur.size==0?100:(int)(curFileStatus*100/cur.size );
				Logger.log("Sync", "Curfile : "+curFileStatus+" ("+percent+"%)");
			}
			updatedb(nbBytes);
		}

		/**
		 * An aborted operation makes OperationStatus.updateStatus throw, which stops the transfer
		 * from inside this callback. Checked exceptions from updateSync are rethrown unchecked
		 * because the monitor callbacks declare none. Without file IDs nothing is written, though
		 * the timestamp still moves.
		 */
		private void updatedb(long nbBytes) {
			// The in-memory counter is updated on every call, but the database only at most once
			// per 20 seconds, with the bytes accumulated since the last write.
			OperationStatus.updateStatus(id, nbBytes);
			unwrittenBytes+=nbBytes;
			long now=System.currentTimeMillis();
			if((now-lastDBupdate)>20000) { // at least 20s between 2 updates
				lastDBupdate=now;
				if(!ids.isEmpty()) {
					try {
						String[] idsArray=new String[ids.size()];
						ids.toArray(idsArray);
						abs.updateSync(destLoc.getStorename(), destLoc.getName(), idsArray, unwrittenBytes);
						// Reset only after a successful write, so bytes from failed or skipped
						// rounds carry over.
						unwrittenBytes=0;
					} catch(Exception e) {
						throw new RuntimeException(e);
					}
				}

			}
		}

		@Override
		public void warn(String message) {
		}
	}

}
