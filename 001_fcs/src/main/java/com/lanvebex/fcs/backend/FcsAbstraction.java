/*
 * Defines one backend session, bound to a tenant and a user, through which the file service lists,
 * checks out, checks in, replicates and invalidates files. It also owns a transaction (start,
 * commit, abort) and the audit output. Many operations have defaults that fall through to the
 * simpler forms an implementation must supply. For instance, callReplicationTrigger chains
 * getLocationDef, a copy through FcsCopyHandler, syncMetadata and checkReplicationStatus.
 */
package com.lanvebex.fcs.backend;

import com.lanvebex.fcs.backend.model.LogicalFile;
import com.lanvebex.fcs.backend.model.PhysicalFile;
import com.lanvebex.fcs.backend.model.PhysicalFileAtCheckin;
import com.matrixone.fcs.common.FcsResources;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface FcsAbstraction extends AutoCloseable {
        /**
         * Audit records go to the logger named "FCSAudit" at debug level, so they show only when
         * that logger allows debug.
         */
        static public final Logger auditlog = LoggerFactory.getLogger("FCSAudit"); 
          	
	  public enum TransactionType {INACTIVE, READ, UPDATE, ABORTING};
	
	  
	Iterator<PhysicalFile> listFiles(LocationDef location, String ext) throws Exception ;
	default String getInstallPath() {return null;}
	String getTenant(); 
	String getUser();
	boolean isMultiTenant() throws Exception;
	default String getTenantUid() throws Exception {return null;}
	default String getMetadaURL() {return null;}
	/**
	 * By default only keepDomainOfThisURL and location's URL are used; the other arguments are ignored.
	 */
	default String getURL(String action, boolean ssl,String bucket, LocationDef location, String keepDomainOfThisURL) throws Exception {return FcsCommonFunctions.buildURL(keepDomainOfThisURL, location.getURL());}
	default String externalRequestData(String dataSet, String id) throws Exception {return null;}

	 /**
	  * Returns the physical copies to serve for the given logical files; refreshLastAccess is
	  * passed through by callers to mark them as read.
	  */
	 List<PhysicalFile> getPhysicalFilesForCheckout(List<LogicalFile> logicals,boolean refreshLastAccess) throws Exception ;
	 
	 List<CopyPair> checkReplicationStatus(List<LogicalFile> logicals, boolean strict) throws Exception ;
	 
	TransactionType getTransactionstate() throws Exception;
	void start(boolean subtransaction) throws Exception;
	void commit() throws Exception;
	void abort() throws Exception;
	FcsAbstraction getFrameContext(String tenant) throws Exception;
	default boolean isRemoteCheckout() throws Exception {return true;}
	default int getSyncMaxFile() throws Exception {return 30;}
	default long getSyncMaxSize() throws Exception {return 100;}
	default boolean isFastSyncOn() throws Exception {return true;}
	default boolean getNoSyncOnCopy () throws Exception {return true;}
	default boolean isSyncCKSumCHKOn() throws Exception {return true;}
	default boolean isZipSyncOn() throws Exception {return true;}
	default boolean doSyncToCentralAtCheckin() throws Exception { return FcsResources.doSyncToCentralAtCheckin();} 
	String getDefaultStore(LogicalFile logical)  throws Exception;
	List<CopyPair> splitList(List<CopyPair> callListAsBatch) throws Exception;
	default List<String> getAlreadyCompressedExtensions() throws Exception {return new ArrayList<String>();}
	LocationDef getLocationDef(String location, String store) throws Exception;
	void checkinStart(LogicalFile logicalFile) throws Exception;
	void syncMetadata(PhysicalFile newphysical) throws Exception;
	/**
	 * The list form calls the single-file form once per file, in order. A failure stops it part
	 * way, leaving earlier files already synced.
	 */
	default void syncMetadata(List<PhysicalFile> newphysicals) throws Exception { 
		for (PhysicalFile newphysical : newphysicals) {syncMetadata(newphysical);}
	}
	void checkinFCSEnd(PhysicalFile newfile) throws Exception;
	/**
	 * Goes list, then per file with the flag, then the one-argument form, which drops the flag. An
	 * implementation that supplies only checkinFCSEnd(PhysicalFile) handles all three calls.
	 */
	default void checkinFCSEnd(List<PhysicalFile> newfiles, boolean refreshLastAccess) throws Exception { 
		for (PhysicalFile newfile : newfiles) {checkinFCSEnd(newfile, refreshLastAccess);}
	}
	default void checkinFCSEnd(PhysicalFile newfile, boolean refreshLastAccess) throws Exception { 
			checkinFCSEnd(newfile);
	}
	
	/**
	 * Unwraps each check-in record to its PhysicalFile and sends the list through checkinFCSEnd
	 * with the same flag.
	 */
	default void savePhysicalFilesAtCheckin(List<PhysicalFileAtCheckin> newfiles, boolean refreshLastAccess) throws Exception {
		ArrayList<PhysicalFile> physicals = new ArrayList<>();
		newfiles.stream().forEach((it)->physicals.add(it.getPhysicalFile()));
		checkinFCSEnd(physicals, refreshLastAccess);
	}
	
	public Map<String, String> getAdditionalInfo(LogicalFile file);
	public LogicalFile loadfrom(Map<String, String> infos);
	/**
	 * Sends copies through the destination's store location when centralized replication is on,
	 * then checks them strictly. The first pair stands for every pair: its source location and
	 * destination override decide whether routing is needed, and its override is the value
	 * restored afterwards.
	 */
	default List<CopyPair> callReplicationTrigger(String connector, List<CopyPair> copies, LocationDef destination) throws Exception{
		
		// When centralized replication is off, or there is nothing to copy, the copies are
		// returned unchanged.
		if (FcsResources.isCentralizedReplication()==false){return copies;}
		if (copies.size()==0) {return copies;}
		
		CopyPair sample = copies.get(0);
		
		// The store name is passed as both location and store.
		LocationDef loc = getLocationDef(destination.getStorename(),destination.getStorename());
		
		String initiallocationoverride = sample.destfile.locationOverride;
		
		// already at (or targeting) the store's own location: nothing to route
		if (sample.srcfile.location.equals(loc.getName()) || initiallocationoverride.equals(loc.getName())) {
			return copies;
		}
		
		List<LogicalFile> logicals = new ArrayList<LogicalFile>();
		for (CopyPair pair : copies) {
			// Each destination is pointed at the store's location for the copy. The source
			// logicals are kept for the status check.
			pair.destfile.locationOverride= loc.getName();
			logicals.add(pair.srcfile.logical);
		}
		
		ProbeBackend pb = new ProbeBackend(this,"ReplicateThroughStore");
		
		StreamMngmtPolicy policy  = new StreamMngmtPolicy(); 
		policy.zipPolicy = StreamCompressionPolicy.FileExtension;
		policy .probe = pb;
		
		// Copies the files, with compression chosen by file extension and progress reported to the
		// probe. Their metadata is synced before the probe is ended.
		List<PhysicalFile> checkins = FcsCopyHandler.processCopy(this, null, copies, policy);
		syncMetadata(checkins);
		pb.end(true);
		// Each collected logical gets back the sample's original override before the strict status
		// check decides what is returned.
		for (LogicalFile toRevert : logicals) {
			toRevert.locationOverride= initiallocationoverride;
		}
		return checkReplicationStatus(logicals, true);
	}
	boolean isCompressionDisableBetween(LocationDef first, LocationDef other) throws Exception;
	List<PhysicalFile> checkHashname(String location,String store, List<String> hashnames, boolean throwMissing) throws Exception;
	 List<Store> listStores() throws Exception;
	List<LocationDef> listLocationDefs(String store) throws Exception;
	List<String> callDeleteTrigger(List<String> files, LocationDef location) throws Exception;
	default void print(String string) throws Exception {System.out.println(string);}
	@Deprecated default List<LogicalFile> retrievePhysicals(String clause) throws Exception {return null;}
	/**
	 * By default this falls through to retrievePhysicals, which returns null unless overridden.
	 */
	default List<LogicalFile> retrieveLogicals(String mql) throws Exception {return retrievePhysicals(mql);}
	void invalidate(PhysicalFile toDelete) throws Exception;
	void findstore(LogicalFile logical) throws Exception;
	
	long countFiles(LocationDef location) throws Exception;
	/**
	 * Returns -1 unless an implementation overrides it.
	 */
	default long countSize(LocationDef location) throws Exception {return -1;}
	List<Site> listSites() throws  Exception ;
	default PostCommitHandler getPostCommitHandler() throws Exception {return null;};
	default Map<String, PhysicalFile> getPhysicalsForLogical(LogicalFile logical) throws Exception{return null;};
	 default Iterator<PhysicalFile> syncfileiterator(String store,String location, String target, Date
	begin,boolean beginOpen,Date end,boolean endOpen) throws Exception {return null;}
	default void updateSync(String store,String location, String[] fileIds,  long unwrittenBytes) throws Exception {};

	default void auditLog(String log) {
		auditlog.debug(log);
	}
}
