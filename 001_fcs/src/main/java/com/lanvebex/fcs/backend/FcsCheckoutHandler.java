/*
 * Builds checkout job tickets and static file URLs for lists of logical files, after making sure
 * the copies they read are in place. processCheckout resolves each file's physical copy and groups
 * the copies into JobTickets keyed by checkout URL. It also checks byte ranges and handles
 * duplicate target paths, then wraps each ticket for the caller. Before that, replicateIfNeeded
 * does one of three things: it reports files that still need syncing, it redirects reads to
 * existing remote copies (optionally syncing them later on a background DeferredSynchronizer), or
 * it runs doReplication, which copies files and syncs their metadata. processGetStaticFileURL and
 * processGetStaticMappedFileURL return one exported URL string per correlation ID through
 * createURLs. Each entry point starts its own transaction or frame context only when no suitable
 * one is open, and commits or aborts only what it started.
 */
package com.lanvebex.fcs.backend;

import com.lanvebex.fcs.backend.model.LogicalFile;
import com.lanvebex.fcs.backend.model.PhysicalFile;
import com.matrixone.client.fcs.FcsVersion;
import com.matrixone.fcs.common.CheckoutData;
import com.matrixone.fcs.common.FcsAgent;
import com.matrixone.fcs.common.FcsResources;
import com.matrixone.fcs.common.FcsSecurity;
import com.matrixone.fcs.common.FileURLData;
import com.matrixone.fcs.common.FileURLPolicy;
import com.matrixone.fcs.common.JobTicket;
import com.matrixone.fcs.common.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class FcsCheckoutHandler {

    /**
     * Copies the flag arguments into a new FcsCheckoutOptions and delegates. The passed param
     * replaces the default TicketParam that the no-argument constructor creates.
     */
    public static List<FcsTicketWrapper> processCheckout(FcsAbstraction abs,
            TicketParam param,
            boolean zipOutput,
            boolean lightweight,
            boolean sameLocation,
            String locationOverride,
            boolean bFromServer,
            boolean returnSyncInfo,
            boolean web,
            String outFileName,
            List<LogicalFile> list)
            throws Exception {
        FcsCheckoutOptions options = new FcsCheckoutOptions();
        options.zipOutput = zipOutput;
        options.outFileName = outFileName;
        options.param = param;
        options.locationOverride = locationOverride;
        options.lightweight = lightweight;
        options.sameLocation = sameLocation;
        options.bFromServer = bFromServer;
        options.returnSyncInfo = returnSyncInfo;
        options.web = web;
        return processCheckout(abs, options, list);
    }

    /**
     * Returns either a single wrapper from replicateIfNeeded listing files that still need
     * syncing, or one wrapper per JobTicket. As side effects, options.locs receives the location
     * definitions used, and options.zipOutput may be cleared.
     */
    public static List<FcsTicketWrapper> processCheckout(
            FcsAbstraction abs,
            FcsCheckoutOptions options,
            List<LogicalFile> logicalFiles)
            throws Exception {
        FcsCommonFunctions.setUpAuth(abs);
        AuditLog.log(abs, "DATA_DOWNLOAD", logicalFiles);
        // The probe collects the total size and file count and is ended in finally with the
        // success flag, so every exit path reports exactly once.
        ProbeBackend ppb = new ProbeBackend(abs, "Checkout");
        boolean success = false;
        boolean closeFc = false;
        boolean startedTransaction = false;
        Logger.log("Entering processCheckout");
        FcsAbstraction abs2 = null;

        try {
            HashMap<String, LocationDef> locs = new HashMap<>(1);
            LocationDef soleLoc = null;
            List<FcsTicketWrapper> files;
            // With sameLocation, only the first file decides the location: its store is looked up
            // if missing and the global override is applied to it first. The result also seeds the
            // locs cache under its own name.
            if (options.sameLocation && logicalFiles.size() > 0) {
                LogicalFile lf = logicalFiles.get(0);
                if (FcsResources.isNull(lf.store)) {
                    abs.findstore(lf);
                }

                if (!FcsResources.isNull(options.locationOverride)
                        && FcsResources.isNull(lf.locationOverride)) {
                    lf.locationOverride = options.locationOverride;
                }

                soleLoc = abs.getLocationDef(lf.locationOverride, lf.store);
                locs.put(soleLoc.getName(), soleLoc);
            }

            // Replication is checked unless a sole location was resolved and is not replicated. A
            // non-null wrapper appears only when returnSyncInfo is set and some files still need
            // syncing. It is returned instead of tickets, before any transaction is started here.
            if (soleLoc == null || soleLoc.isReplicated()) {
                FcsTicketWrapper wrapper =
                        replicateIfNeeded(abs, options.returnSyncInfo, logicalFiles, options.locationOverride,
                                options.param.getContextConnect(), ppb, false);
                if (wrapper != null) {
                    List<FcsTicketWrapper> ret = new ArrayList<>(1);
                    ret.add(wrapper);
                    return ret;
                }
            }

            // Three cases: no transaction, so start one on abs; a read-only transaction, so open a
            // frame context with its own transaction, closed once committed or aborted; an update
            // transaction, so reuse it without committing.
            if (!FcsCommonFunctions.inTransaction(abs)) {
                abs2 = abs;
                abs2.start(true);
                startedTransaction = true;
            } else if (!FcsCommonFunctions.inUpdateTransaction(abs)) {
                abs2 = abs.getFrameContext("Checkout");
                abs2.start(true);
                startedTransaction = true;
                closeFc = true;
            } else {
                abs2 = abs;
            }

            // sizeC sums the file sizes for the probe, and map holds one ticket per URL key.
            // locbyname records which URL key each location name was filed under, and
            // processedUniq tracks target paths already seen.
            long sizeC = 0L;
            Map<String, JobTicket> map = new HashMap<>(1);
            Map<String, String> locbyname = new HashMap<>(1);
            HashMap<String, Object> processedUniq = new HashMap<>(logicalFiles.size());
            boolean switchedtohttp = false;

            // Applies the global override to every file that lacks its own before physical files
            // are resolved, so the lookup honours it.
            for (LogicalFile logical : logicalFiles) {
                if (!FcsResources.isNull(options.locationOverride)
                        && FcsResources.isNull(logical.locationOverride)) {
                    logical.locationOverride = options.locationOverride;
                }
            }

            // A location definition and URL are fetched only the first time a location name
            // appears; later files at that location reuse the cached entries.
            for (PhysicalFile pf : abs2.getPhysicalFilesForCheckout(logicalFiles, options.lightweight)) {
                LocationDef loctmp = locs.get(pf.location);
                String loc;
                JobTicket ticket;
                if (loctmp == null) {
                    loctmp = abs2.getLocationDef(pf.location, pf.logical.store);
                    loc = abs2.getURL("checkout", options.bFromServer, null, loctmp,
                            FcsCommonFunctions.getContextConnect(options.param));
                    // Once any ticket exists, each new location is filed under an existing
                    // ticket's URL key instead of its own. In practice this makes one ticket
                    // collect the files from several locations.
                    if (FcsResources.allowMultipleURLCheckout()) {
                        Optional<String> first = map.keySet().stream().findFirst();
                        if (first.isPresent()) {
                            loc = first.get();
                        }
                    }

                    ticket = map.get(loc);
                    locs.put(pf.location, loctmp);
                    locbyname.put(pf.location, loc);
                } else {
                    // A location pre-seeded by the sameLocation branch has no locbyname entry, so
                    // loc is null here. Its ticket is then stored and found under the null key,
                    // which HashMap accepts.
                    loc = locbyname.get(pf.location);
                    ticket = map.get(loc);
                }

                // The first file for a URL key creates the ticket. The output name and, with
                // zipOutput, the zip stream handler are set only at creation, and the probe
                // records that zip was used.
                if (ticket == null) {
                    ticket = FcsCommonFunctions.createTicket(abs2, "checkout",
                            options.param, loctmp, options.bFromServer);
                    map.put(loc, ticket);
                    ticket.setOutputFileName(options.outFileName);
                    if (options.zipOutput) {
                        ppb.setZip(true);
                        ticket.setStreamHandlerType("zip");
                    }
                }

                ticket.addLocation(loctmp.asFCSLoc());
                long fileSize = pf.logical.size;
                sizeC += fileSize;
                String path = pf.logical.path;
                // Each bound may be null, meaning open-ended; a bound that is present must lie in
                // 0..fileSize-1, and start must not exceed end. For a 100-byte file, 10-99 passes,
                // but 10-100 or 50-20 throws.
                if (!((pf.logical.rangeStart == null
                        || pf.logical.rangeStart >= 0L && pf.logical.rangeStart < fileSize)
                        && (pf.logical.rangeEnd == null
                        || pf.logical.rangeEnd < fileSize && pf.logical.rangeEnd >= 0L)
                        && (pf.logical.rangeEnd == null || pf.logical.rangeStart == null
                        || pf.logical.rangeStart <= pf.logical.rangeEnd))) {
                    throw new Exception("Invalid range " + pf.logical.rangeStart + "-"
                            + pf.logical.rangeEnd);
                }

                // logpath joins path and target name with no separator and serves only as the key
                // for duplicate detection.
                String filename = FcsResources.isNull(pf.logical.fileNameOverride)
                        ? pf.logical.name
                        : pf.logical.fileNameOverride;
                String logpath = path + filename;
                CheckoutData checkoutData = new CheckoutData(loctmp.getName(),
                        loctmp.getStorename(), pf.hashname, pf.logical.name,
                        path, fileSize, pf.logical.corelationID, pf.logical.checksum,
                        loctmp.isChecksum(),
                        loctmp.isChecksumWarnOnly(),
                        abs.getAdditionalInfo(pf.logical), pf.logical.fileNameOverride,
                        pf.logical.rangeStart, pf.logical.rangeEnd);
                // Outside web mode, the first repeated logpath switches only the current file's
                // ticket to http and clears options.zipOutput. After that, tracking stops and
                // later duplicates are not checked.
                if (!options.web) {
                    // Duplicate target paths cannot share one archive, fall back to plain http
                    if (!switchedtohttp) {
                        if (processedUniq.get(logpath) != null) {
                            ticket.setStreamHandlerType("http");
                            switchedtohttp = true;
                            options.zipOutput = false;
                        } else {
                            processedUniq.put(logpath, new Object());
                        }
                    }
                } else {
                    // Duplicate target paths get numbered suffixes
                    Object sub = processedUniq.get(logpath);
                    // The map value is the first file's CheckoutData until a duplicate appears,
                    // then the last suffix used. With three a.txt files under path docs: the
                    // second renames the first's path to docs/a.txt_0 and takes docs/a.txt_1, and
                    // the third takes docs/a.txt_2.
                    if (sub != null) {
                        Integer subindex = null;
                        String path2;
                        if (sub instanceof CheckoutData) {
                            CheckoutData firstRequest = (CheckoutData) sub;
                            path2 = firstRequest.getPath();
                            // When the first file had an empty path, it gets no leading directory,
                            // so its path becomes just a.txt_0.
                            if (FcsResources.isNull(path2)) {
                                firstRequest.setPath(filename + "_0");
                            } else {
                                firstRequest.setPath(path2 + "/" + filename + "_0");
                            }

                            subindex = 0;
                        } else if (sub instanceof Integer) {
                            subindex = (Integer) sub;
                        }

                        subindex = subindex + 1;
                        processedUniq.put(logpath, subindex);
                        if (FcsResources.isNull(path)) {
                            path2 = filename + "_" + subindex.toString();
                        } else {
                            path2 = path + "/" + filename + "_" + subindex.toString();
                        }

                        checkoutData.setPath(path2);
                    } else {
                        processedUniq.put(logpath, checkoutData);
                    }
                }

                // Every file becomes one request, and the ticket's byte total and file count grow
                // with it.
                ticket.addRequest(checkoutData);
                ticket.setTotalTransferBytes(
                        ticket.getTotalTransferBytes() + fileSize);
                ticket.setFileCount(ticket.getFileCount() + 1);
            }

            ppb.setSize(sizeC);
            // The count is of logical files, while sizeC was summed over the physical files
            // returned.
            ppb.setNbFile(logicalFiles.size());
            // Commits only a transaction started here and clears the flag, so the catch block
            // cannot abort work that is already committed. A frame context is closed only after
            // its commit.
            if (startedTransaction) {
                abs2.commit();
                startedTransaction = false;
                if (closeFc) {
                    abs2.close();
                }
            }

            options.locs = locs.values();
            files = new ArrayList<>();
            for (JobTicket jt : map.values()) {
                files.add(new FcsTicketWrapper(jt));
            }

            success = true;
            return files;
        } catch (Exception e) {
            Logger.log(logicalFiles.toString(), 4);
            Logger.log(e);

            try {
                if (startedTransaction) {
                    if (closeFc && abs2 != null) {
                        abs2.abort();
                        abs2.close();
                    } else {
                        abs.abort();
                    }
                }
            } catch (Exception e1) {
            }

            throw e;
        } finally {
            ppb.end(success);
        }
    }

    /**
     * Temporarily sets each file's correlation ID to its list index, so the ID-keyed map can be
     * laid out in list order, then restores the original IDs. For example, IDs x and y become 0
     * and 1, urls[1] = map.get("1"), and x and y are put back.
     */
    public static String[] processGetStaticFileURL(FcsAbstraction abs, String passport, List<LogicalFile> logicalFiles,
                                                   FileURLPolicy policy) throws Exception {
        String[] urls = new String[logicalFiles.size()];
        int count = 0;
        List<String> correlationIDs = new ArrayList<String>();
        for (LogicalFile lf : logicalFiles) {
            correlationIDs.add(lf.corelationID);
            lf.corelationID = Integer.toString(count++);
        }

        Map<String, String> map = processGetStaticMappedFileURL(abs, passport, logicalFiles, policy);
        count = 0;
        for (LogicalFile lf : logicalFiles) {
            urls[count] = map.get(Integer.toString(count));
            lf.corelationID = correlationIDs.get(count);
            count++;
        }
        return urls;
    }

    /**
     * Builds one export string per physical file, keyed by correlation ID. Location definitions
     * are cached per location name, and the summed size goes to the probe when one is given.
     */
    protected static Map<String, String> createURLs(FcsAbstraction abs, List<PhysicalFile> physicalFiles, String passport,
                                                    FileURLPolicy policy, final ProbeBackend ppb) throws Exception {
        Map<String, String> ret = new HashMap<>();
        Map<String, LocationDef> cacheLocation = new HashMap<>();
        long size = 0L;

        for (PhysicalFile pf : physicalFiles) {
            long fileSize = pf.logical.size;
            size += fileSize;
            LocationDef location = cacheLocation.get(pf.location);

            if (location == null) {
                location = abs.getLocationDef(pf.location, pf.logical.store);
                cacheLocation.put(pf.location, location);
            }

            String url = abs.getURL("dynamicImage", false, null, location, passport);
            FcsVersion fcsVersion = null;
            // The FCS version is queried from the built URL only when the location has its own
            // URL; otherwise the current version is used.
            if (!FcsResources.isNull(location.getURL())) {
                fcsVersion = FcsAgent.getFCSVersion(url);
            } else {
                fcsVersion = FcsVersion.getCurrentVersion();
            }
            // The passport doubles as the metadata URL when set; otherwise the abstraction's
            // metadata URL is used.
            String f2mURL = FcsResources.isNull(passport) ? abs.getMetadaURL() : passport;
            FileURLData dat = new FileURLData(pf.logical.name, pf.hashname, location.asFCSLoc(), fileSize, passport,
                    FcsResources.getDebug(), policy, url, f2mURL, abs.getUser(), abs.getTenant(),
                    FcsSecurity.getExtra("AdmTenant"), abs.getAdditionalInfo(pf.logical), pf.logical.fileNameOverride);
            dat.setVersion(fcsVersion);
            // A non-null return from put means an earlier file already used this correlation ID,
            // so the request is rejected.
            if (ret.put(pf.logical.corelationID, dat.getExportString()) != null) {
                throw new Exception("CorelationId '" + pf.logical.corelationID + "' is used twice");
            }
        }

        if (ppb != null) {
            ppb.setSize(size);
        }

        return ret;
    }

    /**
     * Has three outcomes. With splitMissingSynchronized, it returns a wrapper of the source
     * logical file of each grouped copy pair, or skips all replication when there are none. In
     * remote checkout mode, it may redirect reads by rewriting locationOverride. Otherwise it
     * replicates now. In every case except the first, it returns null.
     */
    protected static FcsTicketWrapper replicateIfNeeded(FcsAbstraction fabs, boolean splitMissingSynchronized,
                                                        List<LogicalFile> logicalFiles, String locationOverride, String iPassport,
                                                        final ProbeBackend ppb, boolean transactionInitialized) throws Exception {
        ArrayList<LogicalFile> files = new ArrayList<>();
        boolean skipAll = false;
        boolean startedTransaction = false;

        try {
            long size = 0L;
            long nb = 0L;
            ppb.replicationStart();

            // The grouping runs in a transaction started here if none is open, and that
            // transaction is committed before returning.
            if (splitMissingSynchronized) {
                if (!FcsCommonFunctions.inTransaction(fabs)) {
                    fabs.start(true);
                    startedTransaction = true;
                }

                for (CopyPair p : FcsCommonFunctions.checkAndGroupReplicationList(fabs, logicalFiles, locationOverride,
                        ppb, true, false)) {
                    files.add(p.srcfile.logical);
                }

                if (startedTransaction) {
                    fabs.commit();
                    startedTransaction = false;
                }

                if (files.size() > 0) {
                    ppb.replicationEnd();
                    ppb.setReplicationSize(size);
                    ppb.setReplicationCount(nb);
                    return new FcsTicketWrapper(files);
                }

                skipAll = true;
            }

            // Skipped when the caller already holds its own transaction setup. Unlike
            // processCheckout, a non-empty global override here overwrites every file's own
            // override.
            if (!skipAll && !transactionInitialized && fabs.isRemoteCheckout()) {
                for (LogicalFile lf : logicalFiles) {
                    if (!FcsResources.isNull(locationOverride)) {
                        lf.locationOverride = locationOverride;
                    }
                }

                List<CopyPair> copyPairs = fabs.checkReplicationStatus(logicalFiles, false);
                List<PhysicalFile> srcs = new ArrayList<>(logicalFiles.size());
                String locTarget = null;
                String locoverr = null;
                String locstore = null;
                // The first pair supplies the reference values: its source location as the
                // candidate target, its requested override, and its store.
                if (!copyPairs.isEmpty()) {
                    CopyPair cp = copyPairs.get(0);
                    locTarget = cp.srcfile.location;
                    locoverr = cp.destfile.locationOverride;
                    locstore = cp.srcfile.logical.store;
                }

                // simple: every source sits at the same location
                boolean simple = true;
                // storeOrOverride: every source sits either at the store or at the override
                boolean storeOrOverride = true;
                // srcs collects the sources that differ from their requested override, meaning the
                // copies that will be read remotely. The loop breaks only after storeOrOverride
                // turns false, and srcs is used only when simple ends true, which that case rules
                // out.
                for (CopyPair p : copyPairs) {
                    if (!p.srcfile.location.equals(p.destfile.locationOverride)) {
                        srcs.add(p.srcfile);
                    }

                    if (p.srcfile.location.equals(locTarget)) {
                        continue;
                    }

                    simple = false;
                    if (!p.srcfile.location.equals(locstore) && !p.srcfile.location.equals(locoverr)) {
                        storeOrOverride = false;
                        break;
                    }
                }

                // Sources are mixed, but every one sits at the store or at the override. The
                // overrides are forced to the store and the status is checked again. If every
                // source is then at the store, the whole set reads from there; otherwise the saved
                // overrides are restored.
                if (!simple && storeOrOverride) {
                    // Retry with every file read from the store location
                    Map<LogicalFile, String> savedOverrides = new HashMap<>(logicalFiles.size());

                    for (LogicalFile lf : logicalFiles) {
                        savedOverrides.put(lf, lf.locationOverride);
                        lf.locationOverride = locstore;
                    }

                    for (CopyPair p : fabs.checkReplicationStatus(logicalFiles, false)) {
                        if (!p.srcfile.location.equals(locstore)) {
                            storeOrOverride = false;
                            break;
                        }
                    }

                    if (storeOrOverride) {
                        locTarget = locstore;
                        simple = true;
                    } else {
                        for (LogicalFile lf : logicalFiles) {
                            lf.locationOverride = savedOverrides.get(lf);
                        }
                    }
                }

                // With one common source location, every file is pointed there so that checkout
                // reads the existing copies. Replication is skipped, and the remote copies may be
                // synced later on a background thread.
                if (simple) {
                    if (!srcs.isEmpty()) {
                        Logger.log("Remote checkout");
                        if (FcsResources.doBackgroundSyncOnRemoteCheckout()) {
                            (new Thread(new FcsCheckoutHandler.DeferredSynchronizer(fabs, iPassport, srcs, locationOverride))).start();
                        }
                    }

                    for (LogicalFile lf : logicalFiles) {
                        lf.locationOverride = locTarget;
                    }

                    skipAll = true;
                }
            }

            // Otherwise, replication runs now, inside a transaction started here if none is open.
            if (!skipAll) {
                if (!FcsCommonFunctions.inTransaction(fabs)) {
                    fabs.start(true);
                    startedTransaction = true;
                }

                doReplication(fabs, logicalFiles, locationOverride, ppb, iPassport);
                if (startedTransaction) {
                    fabs.commit();
                    startedTransaction = false;
                }
            }

            ppb.replicationEnd();
            return null;
        } catch (Exception e) {
            try {
                if (startedTransaction) {
                    fabs.abort();
                }
            } catch (Exception e1) {
            }

            throw e;
        }
    }

    /**
     * Standalone entry point with its own probe. Failures are logged and recorded on the probe but
     * not rethrown.
     */
    public static void doReplication(FcsAbstraction abs, List<LogicalFile> logicalFiles, String locationOverride)
            throws Exception {
        final ProbeBackend ppb = new ProbeBackend(abs, "doReplication");
        ppb.replicationStart();

        try {
            doReplication(abs, logicalFiles, locationOverride, ppb, null);
            ppb.replicationEnd();
            ppb.end(true);
        } catch (Exception e) {
            ppb.end(false);
            Logger.log(e);
        }
    }

    /**
     * In a read transaction, the work runs in a separate fastsync frame context with its own
     * transaction, unless the MX_FCS_BUCKETSYNC_CHECKOUT_OFF setting is true. With no transaction,
     * it starts and commits one on abs. Otherwise it joins the caller's transaction without
     * committing.
     */
    public static void doReplication(FcsAbstraction abs, List<LogicalFile> logicalFiles, String locationOverride,
                                     final ProbeBackend ppb, String passport) throws Exception {
        boolean closeFc = false;
        boolean selfCommit = false;
        FcsAbstraction abs2 = abs;
        if (FcsCommonFunctions.inReadTransaction(abs)
                && !FcsResources.get("MX_FCS_BUCKETSYNC_CHECKOUT_OFF", false)) {
            abs2 = abs.getFrameContext("fastsync");
            closeFc = true;
            selfCommit = true;
        } else if (!FcsCommonFunctions.inTransaction(abs)) {
            selfCommit = true;
        }

        try {
            if (selfCommit) {
                abs2.start(true);
            }

            List files =
                    FcsCommonFunctions.checkAndGroupReplicationList(abs2, logicalFiles, locationOverride,
                            ppb, true, true);
            // Copies only when grouping found something to replicate, compressing by file
            // extension, then syncs metadata with the URLs the copy returned.
            int len = files.size();
            if (len > 0) {
                StreamMngmtPolicy policy = new StreamMngmtPolicy();
                policy.zipPolicy = StreamCompressionPolicy.FileExtension;
                policy.probe = ppb;
                List fileUrls = FcsCopyHandler.processCopy(abs2, passport, files, policy);
                abs2.syncMetadata(fileUrls);
            }

            // If commit throws, selfCommit is still set and the catch block aborts. The frame
            // context is closed in every case.
            if (selfCommit) {
                abs2.commit();
                selfCommit = false;
            }
        } catch (Exception e) {
            if (selfCommit) {
                abs2.abort();
            }

            throw e;
        } finally {
            if (closeFc) {
                abs2.close();
            }
        }

    }

    /**
     * Returns a map from correlation ID to URL string. An empty list yields an empty map without
     * any transaction. Outside an update transaction, the work runs in a new frame context whose
     * transaction is committed and closed on success; inside one, the caller's transaction is
     * used.
     */
    public static Map<String, String> processGetStaticMappedFileURL(FcsAbstraction abs1, String passport,
                                                                    List<LogicalFile> files, FileURLPolicy policy) throws Exception {
        AuditLog.log(abs1, "DATA_DOWNLOAD", files);
        ProbeBackend ppb = new ProbeBackend(abs1, "FileURL");
        boolean success = false;
        boolean startTransaction = false;
        FcsAbstraction abs = abs1;

        Map<String, String> result;
        try {
            FcsCommonFunctions.setUpAuth(abs1);
            List<PhysicalFile> rc;
            ppb.setNbFile(files.size());
            if (files.size() == 0) {
                result = new HashMap<>();
                success = true;
                return result;
            }

            if (!FcsCommonFunctions.inUpdateTransaction(abs1)) {
                abs = abs1.getFrameContext("");
                startTransaction = true;
                abs.start(true);
            }

            // In remote checkout mode, the list is replaced by each pair's destination file. Its
            // override is pointed at the source location wherever the two differ, so URLs serve
            // the remote copies, which may be synced later in the background.
            if (abs.isRemoteCheckout()) {
                List<CopyPair> copyPairs = abs.checkReplicationStatus(files, false);
                List<LogicalFile> nfiles = new ArrayList<>(copyPairs.size());
                List<PhysicalFile> srcs = new ArrayList<>(copyPairs.size());

                for (CopyPair p : copyPairs) {
                    if (!p.srcfile.location.equals(p.destfile.locationOverride)) {
                        srcs.add(p.srcfile);
                        p.destfile.locationOverride = p.srcfile.location;
                        Logger.log("Remote media");
                    }

                    nfiles.add(p.destfile);
                }

                files = nfiles;
                if (FcsResources.doBackgroundSyncOnRemoteCheckout() && !srcs.isEmpty()) {
                    (new Thread(new FcsCheckoutHandler.DeferredSynchronizer(abs, passport, srcs, ""))).start();
                }
            } else {
                // Otherwise, replicates synchronously. Passing true skips replicateIfNeeded's
                // remote branch, which was already decided here.
                replicateIfNeeded(abs, false, files, null, passport, ppb, true);
            }

            rc = abs.getPhysicalFilesForCheckout(files, true);
            result = createURLs(abs, rc, passport, policy, ppb);
            if (startTransaction) {
                abs.commit();
                startTransaction = false;
                // Nulling abs after close stops the catch block from aborting or closing it a
                // second time.
                abs.close();
                abs = null;
            }

            success = true;
            return result;
        } catch (Exception e) {
            try {
                if (startTransaction && abs != null) {
                    abs.abort();
                    abs.close();
                }
            } catch (Exception e1) {
            }

            throw e;
        } finally {
            ppb.end(success);
        }
    }

    /**
     * Runnable that replicates remote source copies after the request has returned, using its own
     * frame context. That context is always closed when run finishes.
     */
    public static class DeferredSynchronizer implements Runnable {
        private FcsAbstraction abs;

        private List<PhysicalFile> list = new ArrayList<>();

        public DeferredSynchronizer(FcsAbstraction abs, List<LogicalFile> list, String passport, String locationOverride)
                throws Exception {
        }

        private String locationOverride;

        private String passport;

        /**
         * Takes its own frame context so the background thread does not work in the caller's
         * context. The list is stored as given.
         */
        public DeferredSynchronizer(FcsAbstraction abs, String passport, List<PhysicalFile> list, String locationOverride)
                throws Exception {
            this.abs = abs.getFrameContext("DeferredSynchronizer");
            this.locationOverride = locationOverride;
            this.passport = passport;
            this.list = list;
        }

        /**
         * Runs one batch in its own transaction. The batch's hashnames are looked up at the
         * location and store, and each file is mapped to a logical file from the results. Files
         * with no matching hashname are dropped, the rest go to doReplication, and the transaction
         * is committed.
         */
        private void replicateBatch(FcsAbstraction abs, List<PhysicalFile> files, String location, String store, ProbeBackend ppb)
                throws Exception {
            abs.start(true);
            List<PhysicalFile> res = abs.checkHashname(location, store,
                    files.stream().map((x) -> {
                        return x.hashname;
                    }).collect(Collectors.toList()), false);
            // Prefer a match on the same logical file, else any file with the same hashname
            FcsCheckoutHandler.doReplication(abs, files.stream().map((x) -> {
                List<PhysicalFile> matching = res.stream().filter((t) -> {
                    return t.hashname.equals(x.hashname);
                }).collect(Collectors.toList());
                Optional<PhysicalFile> sm = matching.stream().filter((z) -> {
                    return z.logical.equals(x.logical);
                }).findAny();
                if (sm.isPresent()) {
                    return sm.get().logical;
                } else {
                    sm = matching.stream().findAny();
                    return sm.isPresent() ? sm.get().logical : null;
                }
            }).filter((x) -> {
                return x != null;
            }).collect(Collectors.toList()), this.locationOverride, ppb, this.passport);
            abs.commit();
        }

        @Override
        public void run() {
            // Only consecutive files are batched together. For example, 65 files at one location
            // and store give batches of 30, 30 and 5, while a list that alternates between two
            // locations gives batches of one file each.
            ProbeBackend ppb = new ProbeBackend(this.abs, "DeferredSynchronizer");
            ppb.replicationStart();

            try {
                List<PhysicalFile> cmds = new ArrayList<>();
                String loc = "";
                String store = "";

                for (PhysicalFile pf : this.list) {
                    // Batches hold at most 30 files. A batch is also flushed when the location
                    // or the store changes.
                    if (!cmds.isEmpty() && (cmds.size() >= 30 || !pf.location.equals(loc) || !pf.logical.store.equals(store))) {
                        this.replicateBatch(this.abs, cmds, loc, store, ppb);
                        cmds.clear();
                    }

                    cmds.add(pf);
                    loc = pf.location;
                    store = pf.logical.store;
                }

                if (!cmds.isEmpty()) {
                    this.replicateBatch(this.abs, cmds, loc, store, ppb);
                }

                ppb.replicationEnd();
                ppb.end(true);
            } catch (Exception e) {
                ppb.end(false);
                Logger.log(e);

                try {
                    this.abs.abort();
                } catch (Exception e1) {
                    Logger.log(e1);
                }
            } finally {
                try {
                    this.abs.close();
                } catch (Exception e) {
                    Logger.log(e);
                }

            }

        }
    }
}
