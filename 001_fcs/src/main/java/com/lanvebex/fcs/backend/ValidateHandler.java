/*
 * Runs validation operations against FCS servers and reports the outcome. doValidate pings every
 * given physical file through one ticket and pairs each reply with a file by position. It checks
 * apparent misses a second time in a separate frame context before reporting them through the
 * callback. Each validatefcs method sets up authentication, opens a ProbeBackend and ends it in a
 * finally block with a flag that is set only after a result has been obtained; exceptions raised
 * inside the try are returned as text. restore reads a text file of entries and invalidates the
 * named physical copy when other copies exist.
 */
package com.lanvebex.fcs.backend;

import com.lanvebex.fcs.backend.model.LogicalFile;
import com.lanvebex.fcs.backend.model.PhysicalFile;
import com.matrixone.client.fcs.FcsClient;
import com.matrixone.client.fcs.FcsVersion;
import com.matrixone.fcs.common.FcsAgent;
import com.matrixone.fcs.common.FcsResources;
import com.matrixone.fcs.common.FilePingData;
import com.matrixone.fcs.common.FilePingResponse;
import com.matrixone.fcs.common.JobTicket;
import com.matrixone.fcs.common.ValidateFsData;
import com.matrixone.fcs.common.ValidateResponse;
import com.matrixone.fcs.common.ValidateTransferData;
import com.matrixone.fcs.common.ValidateTransfertTargetData;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class ValidateHandler {

    public static void doValidate(FcsAbstraction abs, LocationDef loc, List<PhysicalFile> pfs, ProbeBackend pb, ValidateCallback callback)
            throws Exception {
        // All pings share one ticket for loc, so every file must belong to that location and
        // store; the first mismatch rejects the whole batch before anything is sent.
        JobTicket ticket = FcsCommonFunctions.createTicketForThick(abs, "fileping", loc);
        for (PhysicalFile pf : pfs) {
            if (!pf.location.equals(loc.getName())) {
                throw new Exception("Incoherent result expect location " + loc.getName() + " for " + pf);
            }
            if (!pf.logical.store.equals(loc.getStorename())) {
                throw new Exception("Incoherent result expect store " + loc.getStorename() + " for " + pf);
            }
            ticket.addRequest(new FilePingData(pf.location, pf.logical.store, pf.hashname));
        }
        List<FilePingResponse> responses = FcsCommonFunctions.sendActionTicket(ticket, pb, () -> new FilePingResponse());
        List<PhysicalFile> missings = new ArrayList<>();
        // Response i is paired with pfs.get(i), which relies on the responses coming back in the
        // order the requests were added to the ticket.
        for (int i = 0; i < responses.size(); i++) {
            FilePingResponse fpr = responses.get(i);
            PhysicalFile pf = pfs.get(i);
            if (!fpr.getExisten()) {
                missings.add(pf);
            } else {
                // Size is compared only when the location has no filter; when a filter is set, any
                // file that exists counts as ok.
                if (FcsResources.isNull(loc.getFilter()) && pf.logical.size != fpr.getSize()) {
                    callback.incorrectSize(pf);
                } else {
                    callback.ok(pf);
                }
            }
        }
        // A file the ping calls absent is not reported at once: it is checked again by hashname in
        // a frame context closed after the loop, and missingFile fires only when that check
        // returns a non-empty list.
        try (FcsAbstraction frameContext = abs.getFrameContext("FcsValidateDoubleCheck")) {
            for (PhysicalFile pf : missings) {
                List<String> hashnames = new ArrayList<>(1);
                hashnames.add(pf.hashname);
                if (frameContext.checkHashname(pf.location, pf.logical.store, hashnames, false).size() > 0) {
                    callback.missingFile(pf);
                }
            }
        }
    }

    public static String validatefcsCert(FcsAbstraction absData, String store, String location, boolean log) throws Exception {
        String result = "";
        FcsCommonFunctions.setUpAuth(absData);
        ProbeBackend pb = new ProbeBackend(absData, "validatefcsCert");
        boolean flgok = false;
        try {
            // Only an https base URL leads to certificate inspection; a null or http URL returns
            // an empty string without connecting, and the probe is still ended with false.
            String baseUrl = absData.getURL("validateFS", true, null, absData.getLocationDef(location, store), null);
            if (baseUrl == null || !baseUrl.startsWith("https")) {
                return "";
            }
            final String pingUrl = baseUrl + "/servlet/fcs/ping" ; //$NON-NLS-1$
            URL fcsURL = new URL(pingUrl);
            URLConnection connection = fcsURL.openConnection();
            if (!(connection instanceof HttpsURLConnection)) {
                return "";
            }
            connection.connect();
            for (Certificate cert : ((HttpsURLConnection) connection).getServerCertificates()) {
                X509Certificate certX509 = (X509Certificate) cert;
                long diff = certX509.getNotAfter().getTime() - System.currentTimeMillis();
                // Thirty days is 2,592,000,000 ms, above the int maximum, hence the cast to long
                // before multiplying. A certificate expiring in 10 days gives a diff near
                // 864,000,000 and a warning; otherwise the certificate is listed only when log is
                // true.
                if (diff < (long) 30 * 24 * 3600 * 1000) {
                    result += "WARNING for FCS URL " + pingUrl + "\nCertificate expiration is in less than 30 days\n" + cert.toString() + "\n";
                } else if (log) {
                    result += cert.toString() + "\n";
                }
            }
            flgok = true;
            return result + " SUCCEEDED";
        } catch (Exception e) {
            // Failures in setUpAuth or the ProbeBackend constructor happen before the try and
            // propagate instead of being returned as text.
            return e.toString();
        } finally {
            pb.end(flgok);
        }
    }

    public static String validatefcsFS(FcsAbstraction absData, String store, String location) throws Exception {
        FcsCommonFunctions.setUpAuth(absData);
        ProbeBackend pb = new ProbeBackend(absData, "validatefcsFS");
        boolean flgok = false;
        try {
            JobTicket jt = FcsCommonFunctions.createTicketForThick(absData, "validateFS",
                    absData.getLocationDef(location, store));
            // The version is checked before the request is added, so an older server gets an
            // explanatory message and nothing is sent to it.
            if (FcsAgent.getFCSVersion(jt.getFcsURL()).IsStrictlyOlderVersionThan(FcsVersion.R419)) {
                return "FS validation is not supported on the targeted FCS"; //$NON-NLS-1$
            }
            jt.addRequest(new ValidateFsData(location, store));

            // Only the first response is read; an empty list returns the fixed message with flgok
            // still false.
            Iterator<ValidateResponse> responses = FcsCommonFunctions.sendActionTicket(jt, pb, () -> new ValidateResponse()).iterator();
            if (responses.hasNext()) {
                ValidateResponse cr = responses.next();
                flgok = true;
                return cr.getResponse();
            }
            return "Unexpected response with no data from the FCS";
        } catch (Exception e) {
            return e.toString();
        } finally {
            pb.end(flgok);
        }
    }

    public static String validatefcsTransfer(FcsAbstraction absData, String store, String location1, String location2)
            throws Exception {
        FcsCommonFunctions.setUpAuth(absData);
        ProbeBackend pb = new ProbeBackend(absData, "validatefcsTransfer");
        boolean flgok = false;
        try {
            // Two tickets are built: one for the target location2, created for replication from
            // location1, and one for the source location1 that also carries the definition of
            // location2.
            TicketParam tp = new TicketParam();

            LocationDef locDef2 = absData.getLocationDef(location2, store);
            JobTicket jt = FcsCommonFunctions.createTicketForReplication(absData, "validateTransferTarget",
                    tp, locDef2, location1);
            jt.addRequest(new ValidateTransfertTargetData(location2, store));

            JobTicket jtsrc = FcsCommonFunctions.createTicketForThick(absData, "validateTransfer",
                    absData.getLocationDef(location1, store));
            jtsrc.addLocation(locDef2.asFCSLoc());
            // Both servers must be at R419 or newer; the target is checked first, so its message
            // is the one returned when both are older.
            if (FcsAgent.getFCSVersion(jt.getFcsURL()).IsStrictlyOlderVersionThan(FcsVersion.R419)) {
                return "Transfer validation is not supported on the targeted FCS"; //$NON-NLS-1$
            }
            if (FcsAgent.getFCSVersion(jtsrc.getFcsURL()).IsStrictlyOlderVersionThan(FcsVersion.R419)) {
                return "Transfer validation is not supported on the source FCS"; //$NON-NLS-1$
            }
            Map<String, String> map = new HashMap<>();
            FcsTicketWrapper ftw = new FcsTicketWrapper(jt);

            // The target ticket's action URL and exported form go into the map given to the source
            // request, so the source request carries what identifies the target ticket.
            map.put("url", ftw.getActionURL()); //$NON-NLS-1$
            map.put(FcsClient.resolveFcsParam("jobTicket"), ftw.getExportString());
            jtsrc.addRequest(new ValidateTransferData(location1, store, map));
            Iterator<ValidateResponse> responses = FcsCommonFunctions.sendActionTicket(jtsrc, pb, () -> new ValidateResponse()).iterator();
            if (responses.hasNext()) {
                ValidateResponse cr = responses.next();
                flgok = true;
                return cr.getResponse();
            }
            return "Unexpected response with no data from the FCS";
        } catch (Exception e) {
            return e.toString();
        } finally {
            pb.end(flgok);
        }
    }

    public static void restore(FcsAbstraction absData, String filePath, boolean simul) throws Exception {
        FcsCommonFunctions.setUpAuth(absData);
        ProbeBackend pb = new ProbeBackend(absData, "restore");
        boolean flgok = false;
        // The input is read in groups of three lines: file id, then location, then store; the loop
        // ends when no further file id line can be read.
        try (BufferedReader br = new BufferedReader(new FileReader(filePath))) {
            String fid = br.readLine();
            while (fid != null) {
                String location = br.readLine();
                String store = br.readLine();
                StringBuilder sb = new StringBuilder();
                sb.append("File id : ").append(fid).append(System.lineSeparator());
                sb.append("Store : ").append(store).append(System.lineSeparator());;
                sb.append("Location : ").append(location).append(System.lineSeparator());;
                // Each entry prints one report. An empty id, no logical files, or no physical copy
                // at the given location is reported as skipped.
                if (!FcsResources.isNull(fid)) {
                    List<LogicalFile> logicals = absData.retrieveLogicals(fid);
                    if (logicals == null || logicals.size() == 0) {
                        sb.append("Invalid Entry skipped");
                    } else {
                        for (LogicalFile l : logicals) {
                            Map<String, PhysicalFile> physicals = absData.getPhysicalsForLogical(l);
                            if (physicals == null || physicals.size() == 0 || physicals.get(location) == null) {
                                sb.append("Invalid Entry skipped");
                            } else {
                                // A lone physical copy is never invalidated. With several, the one
                                // at location is invalidated unless simul is set; for example,
                                // copies at A and B with location A invalidate A and report
                                // restored.
                                if (physicals.size() == 1) {
                                    sb.append("cannot be restored");
                                } else if (physicals.size() > 1) {
                                    if (!simul) {
                                        absData.invalidate(physicals.get(location));
                                    } else {
                                        sb.append("(simul) ");
                                    }
                                    sb.append("restored");
                                }
                            }
                            sb.append(System.lineSeparator());
                        }
                    }
                } else {
                    sb.append("Invalid Entry skipped");
                }
                absData.print(sb.toString());
                fid = br.readLine();
            }
            // Unlike the validatefcs methods, restore does not catch exceptions: they leave flgok
            // false and propagate after the reader is closed and the probe ended.
            flgok = true;
        } finally {
            pb.end(flgok);
        }
    }
}
