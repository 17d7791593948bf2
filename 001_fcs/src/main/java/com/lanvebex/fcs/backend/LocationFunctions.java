package com.lanvebex.fcs.backend;

import com.lanvebex.fcs.backend.model.PhysicalFile;
import com.lanvebex.fcs.backend.model.PhysicalFileDate;
import com.matrixone.client.fcs.FcsClient;
import com.matrixone.client.fcs.FcsVersion;
import com.matrixone.fcs.common.CheckoutData;
import com.matrixone.fcs.common.DeleteData;
import com.matrixone.fcs.common.EmptyResponse;
import com.matrixone.fcs.common.FcsAgent;
import com.matrixone.fcs.common.FcsException;
import com.matrixone.fcs.common.FcsResources;
import com.matrixone.fcs.common.FilePingData;
import com.matrixone.fcs.common.FilePingResponse;
import com.matrixone.fcs.common.IndexGenData;
import com.matrixone.fcs.common.JobTicket;
import com.matrixone.fcs.common.ListStorageData;
import com.matrixone.fcs.common.Logger;
import com.matrixone.fcs.common.LsStorageResponse;
import com.matrixone.fcs.common.StorageEntryResponse;
import com.matrixone.fcs.tools.FcsFileExistOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * This class provides some functions on location and store management used in
 * several context. It is created with a location definition and a storage
 * layer.
 * 
 *
 */
public class LocationFunctions {

	/**
	 * Index use mode
	 */
	public enum Mode {
		INDEX {

			@Override
			public String toString() {
				return "index";
			}

		},
		FORCEINDEX {

			@Override
			public String toString() {
				return "forceindex";
			}

		},
		NOINDEX {
			@Override
			public String toString() {
				return "noindex";
			}
		},
		CLOUDINDEX {

			@Override
			public String toString() {
				return "cloudindex";
			}

		}
	}

	/**
	 * Regex to validate a command line hashName.
	 */
	private static Pattern hashnamepattern = Pattern
			.compile("^([a-zA-Z0-9]*/)?(tenant_[a-zA-Z0-9]*/)?([a-f0-9]{2})/([a-f0-9]{2})/(([a-f0-9]{4})[a-z0-9_-]{39}\\.[a-z0-9_-]{3})$");

	/**
	 * The location definition.
	 */
	private LocationDef loc;
	/**
	 * The storage layer.
	 */
	private FcsAbstraction abs;
	/**
	 * The output consumer. Default is the given storage layer.
	 */
	private java.util.function.Consumer<String> printer;

	/**
	 * Creates location functions from an abstraction, store and location name.
	 * 
	 * @param abstraction
	 *            storage layer.
	 * @param storeName
	 *            store name.
	 * @param locationName
	 *            location name.
	 * @throws FcsException
	 *             no location found in the given store.
	 * @throws Exception
	 *             on technical failure.
	 */
	public LocationFunctions(FcsAbstraction abstraction, String storeName, String locationName)
			throws FcsException, Exception {
		this(abstraction, abstraction.getLocationDef(locationName, storeName));
	}

	/**
	 * Creates location functions from an abstraction and a location definition.
	 * 
	 * @param abs
	 *            storage layer.
	 * @param loc
	 *            location definition.
	 * @throws FcsException
	 * @throws Exception
	 */
	public LocationFunctions(FcsAbstraction abs, LocationDef loc) throws FcsException, Exception {
		this.abs = abs;
		this.loc = loc;
		// The default printer wraps checked exceptions from the storage layer in RuntimeException,
		// since Consumer cannot throw them.
		printer = (m) -> {
			try {
				abs.print(m);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		};
	}

	/**
	 * Sets the output consumer.
	 * 
	 * @param printer
	 */
	public void setPrinter(java.util.function.Consumer<String> printer) {
		this.printer = printer;
	}

	/**
	 * Purge counters class.
	 * 
	 */
	public static class PurgeResult {
		public PurgeResult(int count, long size) {
			this.count = count;
			this.size = size;
		}

		/**
		 * Files count.
		 */
		int count;
		/**
		 * Size purged.
		 */
		long size;
	}

	/**
	 * Purges files from a location. All file in the range [startDate,endDate]
	 * are deleted from the location.
	 * 
	 * @param locationOverride
	 *            can be used to sync the remaining files to this target location
	 *            before deleting them.
	 * @param startDate
	 *            start date.
	 * @param endDate
	 *            end date.
	 * @param batchSize
	 *            number of files handled in one step.
	 * @param skipCopy
	 *            ignore the sync to locationOverride.
	 * @param statusName
	 *            operation status identifier. Can be used to get information on
	 *            processing.
	 * @param ignoreErrors
	 *            ignore sync to locationOverride errors.
	 * @param purgeDelete
	 *            inhibed deferred deletion.
	 * @return
	 * @throws Exception
	 */
	public PurgeResult purge(String locationOverride, Date startDate, Date endDate, int batchSize, boolean skipCopy,
			String statusName, boolean ignoreErrors, boolean purgeDelete) throws Exception {
		// Protection against purge to same location
		if (loc.getName().equals(locationOverride)) {
			// We do nothing
			return new PurgeResult(0, 0L);
		}

		int totalcount = 0;
		long totalsize = 0;

		ProbeBackend pb = new ProbeBackend(abs, "Purge");
		// Iterates on all files in the purge range
		if (!skipCopy) {
			// First pass: only files not yet present in the override location are copied, then
			// invalidated, batch by batch.
			Iterator<PhysicalFile> iter = abs.syncfileiterator(loc.getStorename(), loc.getName(), locationOverride,
					startDate, false, endDate, false);
			while (iter.hasNext()) {
				List<CopyPair> clist = new ArrayList<>(batchSize);
				// We build a batch of files to handle.
				for (int i = 0; i < batchSize && iter.hasNext(); i++) {
					PhysicalFile src = iter.next();
					// The target location is carried on the logical file so the copy handler
					// writes to the override location instead of the source.
					src.logical.locationOverride = locationOverride;
					clist.add(new CopyPair(src, src.logical));
				}
				StreamMngmtPolicy mngpol = new StreamMngmtPolicy();
				mngpol.zipPolicy = StreamCompressionPolicy.FileExtension;
				mngpol.probe = pb;
				// Sync is done on each batch in a transactional mode.
				try (FcsAbstraction sca = abs.getFrameContext("SyncAtPurge")) {
					sca.start(true);
					sca.syncMetadata(FcsCopyHandler.processCopy(sca, null, clist, mngpol));
					sca.commit();
				} catch (Exception e) {
					if (statusName != null && !statusName.isEmpty()) {
						OperationStatus.failure(statusName);
					}
					if (!ignoreErrors) {
						throw e;
					}
					// The batch was not copied: its files stay here.
					Logger.log(e);
					continue;
				}
				// Once synced, we delete the files
				long lsize = 0;
				// Delete is done on each batch.
				try (FcsAbstraction dca = abs.getFrameContext("DeleteAtPurge")) {
					dca.start(true);
					PostCommitHandler pch = dca.getPostCommitHandler();
					// Deletion of replicated file is not deferred to allow newer deletion.
					if (purgeDelete) {
						pch.setPurgeDelete();
					}
					for (CopyPair pair : clist) {
						lsize += pair.srcfile.logical.size;
						// Deletion of files (orphans is done via the garbage collector).
						dca.invalidate(pair.srcfile);
					}
					dca.commit();
				}
				totalcount += clist.size();
				totalsize += lsize;
				if (statusName != null && !statusName.isEmpty()) {
					// Status update.
					OperationStatus.updateStatus(statusName, clist.size(), lsize);
				}
			}
		}
		// Second pass: iterates the files whose copy already exists in the target (or all files in
		// range when skipCopy is set) and invalidates them in batches without syncing.
		Iterator<PhysicalFile> iter = abs.syncfileiterator(loc.getStorename(), loc.getName(), locationOverride,
				startDate, true, endDate, skipCopy);
		while (iter.hasNext()) {
			List<PhysicalFile> clist = new ArrayList<>(batchSize);
			// We build a batch of files to handle.
			for (int i = 0; i < batchSize && iter.hasNext(); i++) {
				PhysicalFile src = iter.next();
				clist.add(src);
			}
			// Once synced, we delete the files
			long lsize = 0;
			// Delete is done on each batch.
			try (FcsAbstraction dca = abs.getFrameContext("DeleteAtPurge")) {
				dca.start(true);
				PostCommitHandler pch = dca.getPostCommitHandler();
				// Deletion of replicated file is not deferred to allow newer deletion.
				if (purgeDelete) {
					pch.setPurgeDelete();
				}
				for (PhysicalFile src : clist) {
					lsize += src.logical.size;
					// Deletion of files (orphans is done via the garbage collector).
					dca.invalidate(src);
				}
				dca.commit();
			}
			totalcount += clist.size();
			totalsize += lsize;
			// Unlike the first pass, an empty status name still triggers a status update here.
			if (statusName != null) {
				// Status update.
				OperationStatus.updateStatus(statusName, clist.size(), lsize);
			}
		}
		return new PurgeResult(totalcount, totalsize);
	}

	/**
	 * Copies every file of this location missing from locationOverride, in batches of batchSize,
	 * each in its own transaction; failures are logged and skipped when ignoreErrors is set.
	 */
	public void sync(String locationOverride, int batchSize, String statusName, boolean ignoreErrors) throws Exception {
		// Protection against purge to same location
		if (loc.getName().equals(locationOverride)) {
			// We do nothing
			return;
		}
		ProbeBackend pb = new ProbeBackend(abs, "Sync");

		Iterator<PhysicalFile> iter = abs.syncfileiterator(loc.getStorename(), loc.getName(), locationOverride, null,
				false, null, false);
		while (iter.hasNext()) {
			long batchBytes = 0;
			List<CopyPair> clist = new ArrayList<>(batchSize);
			// We build a batch of files to handle.
			for (int i = 0; i < batchSize && iter.hasNext(); i++) {
				PhysicalFile src = iter.next();
				src.logical.locationOverride = locationOverride;
				clist.add(new CopyPair(src, src.logical));
				batchBytes += src.logical.size;
			}
			StreamMngmtPolicy mngpol = new StreamMngmtPolicy();
			mngpol.zipPolicy = StreamCompressionPolicy.FileExtension;
			mngpol.probe = pb;
			// Sync is done on each batch in a transactional mode.
			try (FcsAbstraction sca = abs.getFrameContext("SyncAtPurge")) {
				sca.start(true);
				sca.syncMetadata(FcsCopyHandler.processCopy(sca, null, clist, mngpol));
				sca.commit();
			} catch (Exception e) {
				if (statusName != null && !statusName.isEmpty()) {
					OperationStatus.failure(statusName);
				}
				if (!ignoreErrors) {
					throw e;
				}
				Logger.log(e);
			}

			if (statusName != null && !statusName.isEmpty()) {
				// Status update.
				OperationStatus.updateStatus(statusName, clist.size(), batchBytes);
			}
		}
	}

	/**
	 * Returns true the hashname argument is a valid hash name.
	 * 
	 * @param hashname
	 * @return
	 */
	public static boolean isValidHashname(String hashname) {
		// Returns false for any name not matching the pattern of optional prefix and tenant
		// directories, two two-hex-digit levels, then a 43-character name and a 3-character
		// extension.
		boolean ok = true;
		Matcher m = hashnamepattern.matcher(hashname);

		if (!m.find()) {
			ok = false;
		} else {
			// The regex accepts a name only when the first four hex characters of the file name
			// equal the two directory levels, e.g. "ab/cd/abcd…" passes but "ab/cd/abce…" fails;
			// group 6 holds those four characters.
			ok = (m.group(3) + m.group(4)).equals(m.group(6));
		}

		return ok;
	}

	public int validateFileExist(String prefix, String ext, String statusname) throws Exception {
		return validateFileExist(prefix, ext, statusname, Mode.INDEX);
	}

	public static class FileNameTreeComparator implements Comparator<PhysicalFile> {
		@Override
		public int compare(PhysicalFile a, PhysicalFile b) {
			return a.hashname.compareTo(b.hashname);
		}
	}

	/**
	 * Validate files existence, call ValidateHandler.doValidate for each file
	 * checked to validate the file tree according to the index
	 * 
	 * @param prefix     database hash prefix for partial validation
	 * @param ext        file extension to process or null
	 * @param statusname UUID unique id for the operation status. If it is not
	 *                   empty, the OperationStatus service is used
	 * @param mode       Index mandatory, forceIndex or noindex depending on index
	 *                   usage needs
	 * @return the number of file existent problem
	 * @throws Exception
	 */
	public int validateFileExist(String prefix, String ext, String statusname, Mode mode) throws Exception {
		// Authentication must be set up before any ticket is created or sent to the FCS.
		FcsCommonFunctions.setUpAuth(abs); // Computes FcsUrl and gets the TGT

		boolean succeeded = false;

		abs.start(false);
		// Files are read from the database in chunks of at most this many entries, so memory use
		// is bounded by this setting.
		int iDBSize = FcsResources.get("ematrix.fcs.indexExistDBSize", 1000000);
		try {
			int workloadsize = 1000;
			ProbeBackend pb = new ProbeBackend(abs, "fcsFilePingList");
			int count = 0;
			ValidateCallback cbk = new ValidateCallback(prefix, printer);
			boolean useIndex = false;
			try {
				if (!FcsResources.isNull(statusname)) {
					long nbfiles = abs.countFiles(loc);
					OperationStatus.start(statusname, nbfiles);
				}
				if (!mode.equals(Mode.NOINDEX)) {
					// Insure we have the index file
					JobTicket jobticket = FcsCommonFunctions.createTicket(abs, "fileping", new TicketParam(), loc,
							true);
					jobticket.addRequest(new FilePingData(loc.getName(), loc.getStorename(), "store_index.xml"));
					List<FilePingResponse> fpr = FcsCommonFunctions.sendActionTicket(jobticket,
							pb, () -> {
								return new FilePingResponse();
							});
					// Only the first ping response is read, since exactly one request was added to
					// the ticket.
					long indexsize = fpr.get(0).getSize();
					useIndex = fpr.get(0).getExisten();
					if (useIndex) {
						Logger.log("validate fileexist with File index file", 2);
						// We can use to index to check
						jobticket = FcsCommonFunctions.createTicket(abs, "checkout", new TicketParam(), loc, true);
						jobticket.addRequest(new CheckoutData(loc.getName(), loc.getStorename(), "store_index.xml",
								"store_index.xml", "", indexsize, "", "", false, false, new HashMap<>()));
						jobticket.setTotalTransferBytes(-1L);
						jobticket.setFileCount(1);
						FcsFileExistOutputStream fcsFileExistOutputStream = new FcsFileExistOutputStream(
								System.getProperty("java.io.tmpdir"));
						Map<String, String> chHeaders = null;
						Map<String, String> params = new HashMap<String, String>();
						params.put("zipStream", "true");
						try {
							// A failed download ends the check, so no file left in the temp
							// directory by an earlier run is parsed below.
							FcsClient.checkout(jobticket.getExportStr(), jobticket.getActionURL(), null, params,
									fcsFileExistOutputStream, null, null, true, chHeaders);
						} catch (Throwable t) {
							Logger.log(t);
							throw t;
						}
					} else {
						if (mode.equals(Mode.FORCEINDEX)) {
							// forceindex mode used, program end no index processing
							Logger.log("File index file do not exist, FORCEINDEX mode set; program end without processing file check",
									3);
							return (0);
						} else if (mode.equals(Mode.INDEX)) {
							// index mode used and no index file. process without index
							Logger.log("File index file do not exist, INDEX mode set; program process file check without index",
									2);
						} else if (mode.equals(Mode.CLOUDINDEX)) {
							// cloud mode used and no index file. program breaks
							printer.accept("ERROR: File index file do not exist");
							// CLOUDINDEX requires the index, so the check stops here and reports
							// zero errors.
							return (0);
						}
					}
				}
				Iterator<PhysicalFile> fileIterator = abs.listFiles(loc, ext);
				List<PhysicalFile> orderedListPfile = new ArrayList<PhysicalFile>(iDBSize);
				List<PhysicalFile> batch = new ArrayList<>();
				while (true) {
					while ((orderedListPfile.size() < iDBSize) && fileIterator.hasNext()) {
						orderedListPfile.add(fileIterator.next());
					}
					// We make sure the same file does not appear several times
					// by removing duplicates, is there some?
					orderedListPfile = orderedListPfile.stream().distinct().collect(Collectors.toList());
					if (useIndex) {
						// store_index.xml into a FileInputStream
						InputSource iSource = new InputSource(
								new FileInputStream(new File(System.getProperty("java.io.tmpdir"), "store_index.xml")));
						// Order the fetched files list
						orderedListPfile.sort(new FileNameTreeComparator());

						// Parse xml index file
						SAXParser sp = SAXParserFactory.newInstance().newSAXParser();
						XMLReader xmlr = sp.getXMLReader();
						// The index file comes from the FCS: no external entities
						xmlr.setFeature("http://xml.org/sax/features/external-general-entities", false);
						xmlr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						FcsIndexTreeExistHandler fcsIndexEh = new FcsIndexTreeExistHandler(orderedListPfile);
						xmlr.setContentHandler(fcsIndexEh);
						Logger.log("START File index parsing and processing validate file exist", 1);
						try {
							xmlr.parse(iSource);
						} // end parsing
						catch (Exception e) {
							// Expected condition to break naturally...
							if (!(e instanceof FcsIndexTreeExistHandler.BreakSAXException)) {
								Logger.log(e);
							}
						}
						finally {
							iSource.getByteStream().close();
						}
						Logger.log("END   File index parsing and processing validate file exist", 1);
						if (fcsIndexEh.tooOld) {
							// if cloudindex, program ends with error, otherwise it process without index
							if (mode.equals(Mode.CLOUDINDEX)) {
								printer.accept("ERROR: File index is too old to be used");
								return (0);
							} else {
								Logger.log("File index is too old to be used, generate a new index if you want too use it",
										3);
								useIndex = false;
							}
						} else {
							// Get the missing items list
							List<PhysicalFile> missing = fcsIndexEh.getMissing();
							// Files found in the index count as processed; only the missing ones
							// go on to per-file validation.
							count += orderedListPfile.size() - missing.size();

							OperationStatus.updateStatus(statusname, count, cbk.getNbError());
							orderedListPfile = missing;
						}
						// In CLOUDINDEX mode a missing file is kept for validation only if the
						// index is older than its sync date for its top prefix (falling back to
						// the null-keyed default date); otherwise it is dropped as too new to be
						// indexed.
						if (mode.equals(Mode.CLOUDINDEX)) {
							List<PhysicalFile> toValidate = new ArrayList<PhysicalFile>();
							for (PhysicalFile pf : orderedListPfile) {
								if (pf instanceof PhysicalFileDate && pf.hashname != null) {
									PhysicalFileDate pfd = (PhysicalFileDate) pf;
									String prefixt = pfd.hashname.split("/")[0];
									Long d = fcsIndexEh.getPrefixdate().get(prefixt);
									if (d == null) {
										d = fcsIndexEh.getPrefixdate().get(null);
									}
									if (d == null || d > pfd.syncdate) {
										toValidate.add(pf);
									}
								} else {
									toValidate.add(pf);
								}
							}
							orderedListPfile = toValidate;
						}
					}
					for (PhysicalFile pf : orderedListPfile) {
						// TODO filter prefix
						batch.add(pf);
						// Validate file per batch
						if (batch.size() == workloadsize) {
							count += batch.size();
							ValidateHandler.doValidate(abs, loc, batch, pb, cbk);
							OperationStatus.updateStatus(statusname, count, cbk.getNbError());
							batch.clear();
						}
					}
					orderedListPfile.clear();
					Logger.log("validate fileexist " + count + " files processed", 2);

					// The outer loop runs once per database chunk and stops when the iterator is
					// exhausted.
					if (!fileIterator.hasNext()) {
						break;
					}
				}
				if (!batch.isEmpty()) {
					count += batch.size();
					ValidateHandler.doValidate(abs, loc, batch, pb, cbk);
					OperationStatus.updateStatus(statusname, count, cbk.getNbError());
				}
				Logger.log("validate fileexist end " + count + " files processed", 2);
				OperationStatus.end(statusname);
				pb.setNbFile(count);
				succeeded = true;
				return (cbk.getNbError());
			} finally {
				pb.end(succeeded);
			}
		} finally {
			// The frame started at the top of the method is committed even when validation throws.
			abs.commit();
		}
	}

	public long validateOrphan(String prefix, boolean delete, boolean verbose) throws Exception {
		return validateOrphan(prefix, delete, verbose, Mode.INDEX);
	}

	public long validateOrphan(String prefix, boolean delete, boolean verbose, Mode mode) throws Exception {

		FcsCommonFunctions.setUpAuth(abs); // Computes FcsUrl and gets the TGT

		ProbeBackend pb = new ProbeBackend(abs, "fcsOrphanFile");

		boolean succeeded = false;
		long nbOrphan = 0L;
		boolean useIndex = false;
		int count = 0;
		try {
			if (!mode.equals(Mode.NOINDEX)) {
				// Insure we have the index file
				JobTicket jobticket = FcsCommonFunctions.createTicket(abs, "fileping", new TicketParam(), this.loc,
						true);
				jobticket.addRequest(new FilePingData(loc.getName(), loc.getStorename(), "store_index.xml"));
				List<FilePingResponse> fpr = FcsCommonFunctions.sendActionTicket(jobticket, pb,
						() -> new FilePingResponse());
				long indexsize = fpr.get(0).getSize();
				useIndex = fpr.get(0).getExisten();
				if (useIndex) {
					// We can use the index to delete
					jobticket = FcsCommonFunctions.createTicket(abs, "checkout", new TicketParam(), loc, true);
					jobticket.addRequest(new CheckoutData(loc.getName(), loc.getStorename(), "store_index.xml",
							"store_index.xml", "", indexsize, "", "", false, false, new HashMap<>()));
					jobticket.setTotalTransferBytes(-1L);
					jobticket.setFileCount(1);
					FcsFileExistOutputStream fcsFileExistOutputStream = new FcsFileExistOutputStream(
							System.getProperty("java.io.tmpdir"));
					Map<String, String> chHeaders = null;
					Map<String, String> params = new HashMap<String, String>();
					params.put("zipStream", "true");
					try {
						FcsClient.checkout(jobticket.getExportStr(), jobticket.getActionURL(), null, params,
								fcsFileExistOutputStream, null, null, true, chHeaders);
					} catch (Throwable t) {
						Logger.log(t);
						throw t;
					}

					// store_index.xml into a FileInputStream
					FileInputStream fisIndex = new FileInputStream(
							new File(System.getProperty("java.io.tmpdir"), "store_index.xml"));
					InputSource iSource = new InputSource(fisIndex);

					// Get threshold date with listStorageAge
					long listStorageAge = FcsResources.get("ematrix.fcs.listStorageAge", 24 * 3600 * 1000L);
					// Parse xml index file
					SAXParser sp = SAXParserFactory.newInstance().newSAXParser();
					XMLReader xmlr = sp.getXMLReader();
					// The index file comes from the FCS: no external entities
					xmlr.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xmlr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					FcsIndexBuff.FcsIndexBuffHandler fcsIndexBuffHandler = new FcsIndexBuff.FcsIndexBuffHandler(this,
							prefix, delete, verbose, listStorageAge);
					xmlr.setContentHandler(fcsIndexBuffHandler);
					Logger.log("START File index parsing and processing", 1);
					try {
						xmlr.parse(iSource);
					} // end parsing
					catch (Exception e) {
						Logger.log(e);
					}
					finally {
						fisIndex.close();
					}
					Logger.log("END   File index parsing and processing", 1);
					if (fcsIndexBuffHandler.tooOld) { // older than the maximum configured time
						Logger.log("File index is too old to be used, change index mode or generate a new index", 4);
						useIndex = false;
					}
					count = fcsIndexBuffHandler.getCount();
					nbOrphan = fcsIndexBuffHandler.getOrphanNb();
				} else {
					if (mode.equals(Mode.FORCEINDEX)) {
						// forceindex mode used, program end no index processing
						Logger.log("File index file do not exist, FORCEINDEX mode set; program end without processing orphan check",
								3);
					} else if (mode.equals(Mode.INDEX)) {
						// index mode used and no index file. process without index
						Logger.log("File index file do not exist, INDEX mode set; program process orphan check without index",
								2);
					}
				}
			}
			// Bucket listing runs whenever the index was not used, except in FORCEINDEX mode.
			if (!useIndex && (!mode.equals(Mode.FORCEINDEX) || mode.equals(Mode.NOINDEX))) {
				// If no index, using bucket mode
				long listStorageBucketSize = FcsResources.get("ematrix.fcs.orphan_bucket_size", 5000L);
				long listStorageAge = FcsResources.get("ematrix.fcs.listStorageAge", 24 * 3600 * 1000L);
				// An empty cursor starts the listing at the beginning; the FCS returns the next
				// cursor, and an empty one ends the loop.
				String cursor = "";

				do {
					JobTicket jobticket = FcsCommonFunctions.createTicketForThick(abs, "liststorage", loc);

					String url4version = jobticket.getFcsURL();
					FcsVersion fcsversion = FcsAgent.getFCSVersion(url4version);
					// Storage listing needs FCS R216 or later.
					if (fcsversion.IsStrictlyOlderVersionThan(FcsVersion.R216)) {
						throw new Exception("Orphan detection is not supported on the targeted FCS");
					}
					jobticket.addRequest(new ListStorageData(loc.getName(), loc.getStorename(), prefix, loc.getPath(),
							cursor, listStorageBucketSize, listStorageAge));
					List<LsStorageResponse> lsresponses = FcsCommonFunctions.sendActionTicket(jobticket, pb,
							() -> new LsStorageResponse());
					List<DeleteData> dataList = new ArrayList<>();
					for (LsStorageResponse response : lsresponses) {
						cursor = response.getNextEntry();
						for (StorageEntryResponse eresponse : (List<StorageEntryResponse>) response.getEntries()) {
							String entry = eresponse.getEntry();
							dataList.add(new DeleteData(loc.getName(), loc.getStorename(), entry));
						}
					}
					// Each bucket of listed entries is checked and possibly deleted before the
					// next bucket is requested.
					nbOrphan += checkValidateOrphan(dataList, delete, verbose);
				} while (!cursor.isEmpty());
			}
			// Without index the number of files on the storage is unknown, so it stays zero.
			pb.setNbFile(count);
			succeeded = true;
		} finally {
			pb.end(succeeded);
		}
		return nbOrphan;
	}

	/**
	 * @param fcsIndexBuffHandler the handler of the call
	 * @return the number of orphan files found
	 * @throws Exception
	 */
	public long executeValidateOrphan(FcsIndexBuff.FcsIndexBuffHandler fcsIndexBuffHandler) throws Exception {
		long rc = 0;
		List<DeleteData> bufferedFiles = fcsIndexBuffHandler.getBufferedFiles();
		List<DeleteData> deleteBatches = new ArrayList<>();
		int oldCount = fcsIndexBuffHandler.getCount();
		for (DeleteData entry : bufferedFiles) {
			// TODO also filter by extension
			String[] pathParts = entry.getHashName().split("/");
			if (FcsResources.isNull(fcsIndexBuffHandler.prefix) || pathParts[0].equals(fcsIndexBuffHandler.prefix)) {
				deleteBatches.add(
						new DeleteData(this.loc.getName(), this.loc.getStorename(), entry.getHashName(), entry.getSize(),
								entry.getModDate(), null));
			}
		}
		rc = checkValidateOrphan(deleteBatches, fcsIndexBuffHandler.getDoDelete(), fcsIndexBuffHandler.getVerbose());
		// The handler's counter accumulates across calls, adding every entry kept by the prefix
		// filter.
		fcsIndexBuffHandler.setCount(oldCount + deleteBatches.size());
		return (rc);
	}

	/**
	 * Process a list of file items to delete them if unreferenced
	 * 
	 * @param dataList the list of items to process
	 * @return the number of unreferenced items
	 * @throws Exception
	 */
	private long checkValidateOrphan(List<DeleteData> dataList, boolean delete, boolean verbose) throws Exception {
		List<DeleteData> toDelete = new ArrayList<>();
		long count = 0;
		for (DeleteData dl : dataList) {
			// Entries not following the generated hash name pattern are never deleted.
			if (isValidHashname(dl.getHashName())) {
				// filenames are generated with a specific pattern
				toDelete.add(dl);
			} else {
				if (verbose) {
					printer.accept(dl.getHashName() + "  <-- Not to be deleted: Filename pattern invalid");
				}
			}
		}
		List<String> toDeleteString = new ArrayList<>();
		for (DeleteData dl : toDelete) {
			toDeleteString.add(dl.getHashName());
		}

		List<PhysicalFile> phyfiles = null;
		// checkHashname return all files with the hash name given (dedupe context)
		try (FcsAbstraction vca = abs.getFrameContext("FcsValidateDoubleCheck");) {
			// Any hash name still referenced in the database, in any store or location, is removed
			// from the deletion list, since deduplicated content may be shared.
			phyfiles = vca.checkHashname(loc.getName(), loc.getStorename(), toDeleteString, true);
		}
		for (PhysicalFile pf : phyfiles) {
			// not deleting the file
			for (DeleteData dl : new ArrayList<>(toDelete)) {
				if (dl.getHashName().equals(pf.hashname)) {
					toDelete.remove(dl);
				}
			}
			if (!pf.location.equals(loc.getName()) || !pf.logical.store.equals(loc.getStorename())) {
				printer.accept(pf.hashname + "  <-- Not to be deleted: Same hashName in another Store/Location");
			}
		}
		// The count is the same whether or not deletion is requested; only the printed suffix
		// differs.
		for (DeleteData dl : toDelete) {
			if (delete) {
				count++;
				printer.accept(dl.getHashName() + "  <-- Deleted");
			} else if (verbose) {
				count++;
				printer.accept(dl.getHashName() + "  <-- To be deleted");
			} else {
				count++;
				printer.accept(dl.getHashName());
			}
		}
		if (delete) {
			// Deletion happens after all entries are printed, so printed "Deleted" lines precede
			// the actual removal.
			DeleteHandler.fcsRemoveOrphan(abs, loc, toDelete);
		}
		return count;
	}

	/**
	 * Generates a file index an update orphan list
	 * 
	 * @param incremental generate an incremental index
	 * @param forceddays  activate forced mode all more than forceddays since last
	 *                    index
	 * @throws Exception
	 */
	public void generationFileIndex(boolean incremental, int forceddays) throws Exception {
		FcsCommonFunctions.setUpAuth(abs); // Computes FcsUrl and gets the TGT

		ProbeBackend pb = new ProbeBackend(abs, "generateFileIndex");

		// Sends a single index generation request; the FCS builds store_index.xml used by the
		// validation modes.
		JobTicket jobticket = FcsCommonFunctions.createTicketForThick(abs, "fileindex", loc);
		jobticket.addRequest(new IndexGenData(loc.getName(), loc.getStorename(), incremental, forceddays));

		FcsCommonFunctions.sendActionTicket(jobticket, pb, () -> new EmptyResponse());
	}

	/**
	 * Return the location list of a given store. Add the store root as a
	 * location if it is not declared.
	 * 
	 * @param abs          the storage layer.
	 * @param storeName
	 * @return
	 * @throws Exception
	 */
	public static List<LocationDef> listLocation(FcsAbstraction abs, String storeName) throws Exception {
		List<LocationDef> defs = abs.listLocationDefs(storeName);
		LocationDef storeLocationDef = abs.getLocationDef(storeName, storeName);
		// The store root is added as a location only when no declared location has the store's
		// name.
		if (!defs.stream().anyMatch(l -> l.getName().equals(storeLocationDef.getName()))) {
			defs.add(storeLocationDef);
		}
		return defs;
	}

	/**
	 * @return The location definition attached to this object.
	 */
	public LocationDef getLocation() {
		return loc;
	}
}
