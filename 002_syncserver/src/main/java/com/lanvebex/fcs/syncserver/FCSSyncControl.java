package com.lanvebex.fcs.syncserver;

import com.lanvebex.fcs.syncserver.filemdaccess.BUS2Sync;
import com.lanvebex.fcs.syncserver.lock.LockMgr;
import com.lanvebex.fcs.syncserver.rule.FCSMetaRule;
import com.lanvebex.fcs.syncserver.rule.FCSSyncRule;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Owns the sync server's shared state: the root server context, the lock manager, the retry limit
 * and one rule feeder thread. When cloudFS is set, that thread is an FCSSyncFeederCloud, and
 * isReadDBRules tells the feeder to load rules from the DB. startAll loads XML rule streams into
 * the feeder, validates them against stores and locations, then starts the feeder thread, and
 * doStop asks it to stop. The feeder reports its running state through setSyncServerStarted and
 * registers each per-rule runner thread here, so a rule is not fed twice while its thread lives.
 */
public class FCSSyncControl {
	private final FCSSyncFeeder _feeder;
	private final LockMgr _lockMgr;
	private final int _maxRetries;
	private boolean _SyncServerStarted ;
	private String _name ;
	private boolean _readDBRules ;
	private HashMap<Integer, Thread> _RunnerFeederHash;
	
	public boolean getSyncServerStarted() {
		return _SyncServerStarted ;
	}
	void setSyncServerStarted(boolean state) {
		_SyncServerStarted = state ;
	}
	public static boolean doSyncByList(FcsSyncServerAbstraction rootFcsSyncServerAbstraction) throws Exception{
		return rootFcsSyncServerAbstraction.getFCSAbstraction().isFastSyncOn();
	}
	public static int getSyncMaxFile(FcsSyncServerAbstraction rootFcsSyncServerAbstraction) throws Exception{
		return rootFcsSyncServerAbstraction.getFCSAbstraction().getSyncMaxFile();
	}
	public static long getSyncMaxSize(FcsSyncServerAbstraction rootFcsSyncServerAbstraction) throws Exception{
		return rootFcsSyncServerAbstraction.getFCSAbstraction().getSyncMaxSize();
	}
	
	public void doStop(){ 
		FCSSyncLogger.log("stopping Feeder thread");
		_feeder.doStop();
		
		}
	/**
	 * Clearing the XML rules first keeps repeated calls from accumulating them. filterRules is
	 * called with hasToStop true, so a bad store or location aborts startup before any thread
	 * starts.
	 */
	public void startAll(ArrayList<InputStream> ruleContents, int maxSyncRunnerThreads) throws Exception {
		_feeder.removeRules();
		_feeder.readRules(ruleContents, createContext("FCSSyncServerRulesParsing"));
		_feeder.filterRules(_abs, true); // controls are done here and exit in case of errors
		
		int flowCount = _feeder.getFlowCount();		
		// A limit of zero or less disables the check. For example, rules with concurrency 3 and 2
		// give 5 flows, so a limit of 4 throws and asks for 5.
		if( (maxSyncRunnerThreads > 0) && ( maxSyncRunnerThreads < flowCount)) {
			throw(new IllegalArgumentException("maxSyncRunnerThreads must be increased to "+flowCount));
		}					
		_feeder.start();
	}
	public void startAll(FCSMetaRule rule) {
		if(null != rule)
		_feeder.addRule(rule);
		
	}//EO startAll
	
    /**
     * A maxRetries of zero is accepted. The root context must exist before any feeder, because
     * createContext derives every later context from it.
     */
    public FCSSyncControl(int maxRetries, int rulesCheckSecondElapse, boolean vplmFS, String name, String user, String tenant, String secret, String passwordFile, String role, boolean cloudFS) throws Exception {
        if (maxRetries < 0) {
            throw(new RuntimeException("maxRetries must be positive"));
        }
        // controls
        if (secret != null && passwordFile != null && passwordFile.length()>0) {
                // A secret and a non-empty password file are mutually exclusive ways to
                // authenticate.
                throw(new IllegalArgumentException("concurrent argument passed passwd or passwdFile!"));
            }

        // Context for the root
        _abs = initContext(user, tenant, secret, passwordFile, role, vplmFS);
        
        _maxRetries = maxRetries;
        _lockMgr = new LockMgr();
        _name = name;
        
        // _name must already be set here, because the feeder constructor names its thread from
        // getName().
        if (cloudFS) {
        	_feeder = new FCSSyncFeederCloud(this, rulesCheckSecondElapse);
        }
        else {
        	_feeder = new FCSSyncFeeder(this, rulesCheckSecondElapse);
        }
        
        // Only the cloud feeder setup reads rules from the DB, via FCSSyncFeeder.updateDBRules.
        _readDBRules = cloudFS ;
                
        _RunnerFeederHash = new HashMap<Integer, Thread>(13);
                 
		if (vplmFS) {
			FCSSyncLogger.log("Syncserver in VPLM mode");
		} else {
			FCSSyncLogger.log("Syncserver in usual mode");
		}
		return ;
	}
	
	/**
	 * Entries are keyed by the rule's hashCode, so rules with equal hash codes share one slot. A
	 * later put replaces the earlier thread.
	 */
	public void setRuleFeed(FCSSyncRule theRule, FCSSyncRunnerFeeder thefeeder) {
		_RunnerFeederHash.put(theRule.hashCode(),thefeeder);
	}
	public void unsetRuleFeed(FCSSyncRule theRule) {
		_RunnerFeederHash.remove(theRule.hashCode());
	}
	/**
	 * Returns true only while the registered thread is still alive. A finished thread left in the
	 * map reports false, so the rule can be fed again.
	 */
	public boolean isRuleFeed(FCSSyncRule theRule) {
		Thread f = _RunnerFeederHash.get(theRule.hashCode());
		if(null == f) return false;
		return f.isAlive();
	}	
	public FCSSyncFeeder getFeeder(){
		return _feeder;
	}
	public LockMgr getLockMgr() {
		return _lockMgr;
	}

	public boolean isBusOnMaxRetries(BUS2Sync bus){
		boolean onMax = false;

		// The failure count is read through the lock manager and the bus is released right after.
		// For example, with maxRetries 3, a count of 3 or more returns true.
		int nb = bus.getFailureCount(_lockMgr);
		if( nb >= _maxRetries){
			onMax = true;
		}
		bus.release(_lockMgr);
		return onMax;
	}
	private FcsSyncServerAbstraction _abs ;
	/**
	 * Each caller gets its own named frame context derived from the root one, for example for rule
	 * parsing and for the feeder loop.
	 */
	public FcsSyncServerAbstraction createContext(String nameSpace) throws Exception {
		return _abs.getFrameContext(nameSpace);
	}
	public static FcsSyncServerAbstraction initContext(String user, String tenant, String secret, String passwordFile, String role, boolean vplm) throws Exception { 
		return FcsSyncServerAbstractionFactory.getAbstraction(user, tenant, secret, passwordFile, role, vplm); 
	}
	public String getName() {
		return _name; 
	}
	public boolean isReadDBRules() {
		return _readDBRules ;
	}
} // class FCSSyncControl
