/*
 * Runs batch FCS file operations: checksum recomputation, multi-file copy and grouping of
 * identical content. The three public entry points that take no probe set up authentication, open
 * a ProbeBackend and end it in a finally block with a flag that turns true only once the result is
 * built, so any exception or early return reports failure. Work goes out as JobTickets built per
 * location by FcsCommonFunctions.createTicketForThick and sent with sendActionTicket. Responses
 * are matched to requests by position in groupIdenticalFiles and by returned hash name in
 * fcsFileRechecksumList.
 */
package com.lanvebex.fcs.backend;

import com.lanvebex.fcs.backend.model.PhysicalFile;
import com.matrixone.client.fcs.FcsVersion;
import com.matrixone.fcs.common.CompareFileData;
import com.matrixone.fcs.common.CompareFileResponse;
import com.matrixone.fcs.common.FcsAgent;
import com.matrixone.fcs.common.JobTicket;
import com.matrixone.fcs.common.RechecksumData;
import com.matrixone.fcs.common.RechecksumResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FcsHandler {
    
    /**
     * Uses the caller's probe and does no authentication itself. Every file must sit at the given
     * location and store, or an exception is thrown before anything is sent. Checksums come back
     * in response order.
     */
    public static List<String> doChecksum(FcsAbstraction lab, LocationDef location, List<PhysicalFile> files, ProbeBackend probe) throws Exception {
        List<String> result=new ArrayList<String>(); 
        JobTicket ticket=FcsCommonFunctions.createTicketForThick(lab, "rechecksum", location);
        for(PhysicalFile file: files) {
            if( ! file.location.equals(location.getName())) throw new Exception("Incoherent result expect location "+location.getName()+" for "+file);
            if( ! file.logical.store.equals(location.getStorename())) throw new Exception("Incoherent result expect store "+location.getStorename()+" for "+file);
            ticket.addRequest(new RechecksumData(file.location, file.logical.store, file.hashname));
        }
        // The supplier gives sendActionTicket a fresh response object to fill for each reply.
        List<RechecksumResponse> list=FcsCommonFunctions.sendActionTicket(ticket, probe, ()->new RechecksumResponse());
        for( RechecksumResponse resp: list ) {
            result.add(resp.getChecksum());
        }
        return result;
    }

    /**
     * The result is the destination hashnames joined by '|' in the order of pairs. withzip forces
     * ZIP compression, otherwise compression follows the file extension. The ticket string is
     * passed through as the policy's operation status.
     */
    public static String mreplicate(FcsAbstraction lab, String site, List<CopyPair> pairs, boolean withzip, String ticket) throws Exception {
        FcsCommonFunctions.setUpAuth(lab);
        boolean ok=false;
        ProbeBackend probe=new ProbeBackend(lab,"mreplicate");
        try {
            StreamMngmtPolicy policy = new StreamMngmtPolicy();
            policy.probe=probe;
            policy.operationStatus=ticket;
            if(withzip) policy.zipPolicy=StreamCompressionPolicy.ForceZIP;
            else policy.zipPolicy=StreamCompressionPolicy.FileExtension;
            // The file count is set before copying starts.
            probe.setNbFile(pairs.size());
            List<PhysicalFile> receipt = FcsCopyHandler.processCopy(lab, "", pairs, policy);
            String result=endcopy(receipt, pairs);
            ok=true;
            return result;
        } finally {probe.end(ok);}
    }

    /**
     * For each pair, scans the whole receipt for the entry whose logical file equals the pair's
     * destination. If several match, the last one wins, and if none does an exception is thrown.
     * Two pairs give "h1|h2". An empty list gives "". The capacity is only an initial size guess.
     */
    private static String endcopy(List<PhysicalFile> receipt, List<CopyPair> pairs) throws Exception{
        StringBuilder result=new StringBuilder(pairs.size()*(32+1+22));
        for(CopyPair pair: pairs) {
            PhysicalFile found=null;
            for(PhysicalFile rec:receipt) {
                if(rec.logical.equals(pair.destfile)) found=rec;
            }
            if(found==null) throw new Exception("Can't find Hashname for  "+pair+" in the receipt");
            result.append(found.hashname);
            result.append('|');
        }
        // Drops the trailing separator. The guard keeps an empty result from going negative.
        if(result.length()>0) {
            result.setLength(result.length()-1);
        }
        
        return result.toString();
    }

    /**
     * Returns "N|b1|b2|..." with one bucket per input hashname, duplicates included. N is the
     * highest bucket number plus one. Against an FCS older than R419 it returns a message string
     * instead, and the probe ends as failed because ok is still false.
     */
    public static String groupIdenticalFiles(FcsAbstraction lab, String storename, String locationname, List<String> hashnames) throws Exception {
        FcsCommonFunctions.setUpAuth(lab);
        boolean ok=false;
        ProbeBackend probe=new ProbeBackend(lab,"groupIdenticalFiles");
        try {
            LocationDef location=lab.getLocationDef(locationname, storename);
            final String action="compareFile";
            JobTicket ticket=FcsCommonFunctions.createTicketForThick(lab, action, location);
            FcsVersion retrievedVersion = FcsAgent.getFCSVersion(ticket.getFcsURL());
            // Compare File needs an FCS of R419 or newer
            if(retrievedVersion.IsStrictlyOlderVersionThan( FcsVersion.R419 )){
                return "Compare File is not supported on the targeted FCS";
            }

            // Sends one request per distinct hashname, numbered in first-seen order. For
            // ["a","b","a"], a gets 0 and b gets 1, so two requests are sent.
            HashMap<String, Integer> hashmap=new HashMap<String, Integer>();
            int id=0;
            for(String hashname:hashnames) {
                Integer wrapper=hashmap.get(hashname);
                if(wrapper==null) {
                    wrapper=id++;
                    hashmap.put(hashname, wrapper);
                    ticket.addRequest(new CompareFileData(locationname, storename, hashname));
                }
            }
            probe.setNbFile(hashmap.size());
            List<Integer> buckets=new ArrayList<Integer>();
            int maxBucket=0;
            List<CompareFileResponse> list= FcsCommonFunctions.sendActionTicket(ticket, probe, ()->new CompareFileResponse());
            StringBuilder result=new StringBuilder();
            // Bucket i must answer request i, because the loop below indexes buckets by the id
            // given in the dedup map. maxBucket starts at 0, so with no responses N is 1.
            for( CompareFileResponse resp: list ) {
                int bucket=resp.getBucket();
                if(bucket>maxBucket) maxBucket=bucket;
                buckets.add(bucket);
            }
            // Example: buckets [0,0] for a and b turn ["a","b","a"] into "1|0|0|0".
            for(String hashname:hashnames) {
                int pos=hashmap.get(hashname);
                result.append("|"+buckets.get(pos));
            }
            int nbBucket=maxBucket+1;
            ok=true;
            return nbBucket+result.toString();
        } finally{ probe.end(ok);}
    }

    /**
     * Writes fresh checksums straight into each file's logical.checksum and returns nothing. Files
     * are grouped by location and store, then by hashname. Each group keeps the indexes of its
     * files in the input list. One rechecksum ticket is sent per location.
     */
    public static void fcsFileRechecksumList(FcsAbstraction lab, List<PhysicalFile> files) throws Exception {
        FcsCommonFunctions.setUpAuth(lab);
        boolean ok=false;
        ProbeBackend probe=new ProbeBackend(lab,"fcsFileRechecksumList");
        try {
            HashMap<LocationIdentifier, HashMap<String, ArrayList<Integer>>> groups=new HashMap<LocationIdentifier, HashMap<String, ArrayList<Integer>>>();
            int id=0;
            for(PhysicalFile file:files ) {
                LocationIdentifier locID=new LocationIdentifier(file.location, file.logical.store);
                HashMap<String, ArrayList<Integer>> group = groups.get(locID);
                if(group==null) {
                    group=new HashMap<String, ArrayList<Integer>>();
                    groups.put(locID, group);
                }
                ArrayList<Integer> hnames = group.get(file.hashname);
                if(hnames==null) {
                    hnames=new ArrayList<Integer>();
                    group.put(file.hashname, hnames);
                }

                // id is the file's index in files, so the files list must keep its order until the
                // responses are applied.
                hnames.add(id++);
            }
            for(Map.Entry<LocationIdentifier, HashMap<String, ArrayList<Integer>>> group:groups.entrySet()) {
                LocationIdentifier locID=group.getKey();
                HashMap<String, ArrayList<Integer>> locGroup=group.getValue();
                LocationDef def=lab.getLocationDef(locID.locationname, locID.storename);
                JobTicket ticket=FcsCommonFunctions.createTicketForThick(lab, "rechecksum", def);
                for(String hname:locGroup.keySet()) {
                    ticket.addRequest(new RechecksumData(locID.locationname, locID.storename, hname));
                }
                List<RechecksumResponse> list=FcsCommonFunctions.sendActionTicket(ticket, probe, ()->new RechecksumResponse());
                for( RechecksumResponse resp: list) { 
                    // Every file sharing the returned hash name receives the same checksum.
                    ArrayList<Integer> hnameGroup = locGroup.get(resp.getHashName());
                    for(Integer pos:hnameGroup) {
                        PhysicalFile pfile=files.get(pos);
                        pfile.logical.checksum=resp.getChecksum();
                    }
                }
            }
            // The file count is reported only after all tickets have been processed.
            probe.setNbFile(files.size());
            ok=true;
        } finally {probe.end(ok);}
    }

}
