/*
 * Runs one scan pass that turns the configured rules into sync work, and reports the tenant's
 * status as XML. run reloads the DB rules, collects sync rules from each meta rule that is ready
 * and not still processing, and adds the direct DB rules. For each eligible rule it starts an
 * FCSSyncRunnerFeeder and waits for it and its runners, so rules are processed one after another.
 * The control's started flag is raised for the length of the pass.
 */
package com.lanvebex.fcs.syncserver;

import com.lanvebex.fcs.syncserver.rule.FCSMetaRule;
import com.lanvebex.fcs.syncserver.rule.FCSSyncRule;
import com.matrixone.fcs.copy.FcsXMLUtils;

import java.util.ArrayList;
import java.util.Calendar;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FCSSyncFeederCloud extends FCSSyncFeeder {
	private long _lastRundate;
	
	public FCSSyncFeederCloud(FCSSyncControl syncControl, int rulesCheckSecondElapse) {
		super(syncControl, rulesCheckSecondElapse);
	}
	
    /**
     * Start Scanning Storages and attach to corresponding Runners
     */
	@Override
    public void run() {
    	Thread.currentThread().setName(_syncControl.getName() + "FCSSyncFeeder");
    	_syncControl.setSyncServerStarted(true);
    	
    	try (FcsSyncServerAbstraction contextAbstraction = _syncControl.createContext("FCSSyncServerRunner")) {
    		// a failed DB rule reload is logged, and the meta rules and previous DB rules still run
    		try {
    			updateDBRules(contextAbstraction);
    		} catch (Exception e) {
    			FCSSyncLogger.log(e);
    		}
	    	// scan storages
	    	ArrayList<FCSSyncRule> currentRules = new ArrayList<FCSSyncRule>();
	    	for (FCSMetaRule metaRule : _metarules) {
	    		try {
	    			if (metaRule.isReadyToRun(contextAbstraction)) {
	    				if (!metaRule.isRuleStillProcessed()) {
	    					// Wall-clock millis of the last meta rule expansion, reported as
	    					// lastrundate by getXMLStatus.
	    					_lastRundate = System.currentTimeMillis();
	    					metaRule.setLastRunDate(contextAbstraction, Calendar.getInstance());
	    					try {
	    						currentRules.addAll(metaRule.getRules(contextAbstraction, _syncControl));	
	    					}
	    					finally {
	    						// Stamped in finally so a meta rule whose getRules throws still
	    						// records a finished date.
	    						metaRule.setLastFinishedRunDate(contextAbstraction, Calendar.getInstance());
	    					}
	    				} 
	    				else {
	    					FCSSyncLogger.log(3, metaRule, "scan request ignored since still under process");
	    				}
	    			}
	    		} catch (Exception e) {
	    			FCSSyncLogger.log(metaRule, e);
	    		}
	    	}
			// direct sync rules
	    	currentRules.addAll(filterRules(contextAbstraction, false));
	    	for (FCSSyncRule rr : currentRules) {
	    		try {
	    			if (rr.isReadyToRun(contextAbstraction)) {
	    				if (!rr.isRuleStillProcessed()) {
	    					// Skips a rule that already has a feeder registered; the feeder
	    					// unregisters itself in its own finally block.
	    					if (!_syncControl.isRuleFeed(rr)) {
		    					FCSSyncRunnerFeeder rFeeder = new FCSSyncRunnerFeeder(rr, _syncControl);
		    					_syncControl.setRuleFeed(rr, rFeeder);
		    					rFeeder.start();	
		    					ArrayList<FCSSyncRunner> current = rr.getRunner();
		    					FCSSyncLogger.log(1, rr, "Wait end");
								// Waits for the feeder first and then for each runner, so the next
								// rule starts only after this one has fully synchronized.
								rFeeder.join();
		    				
		    					for (FCSSyncRunner aRunner : current) {
		    						aRunner.join();
		    					}
	    					}
	    					else {
	    						FCSSyncLogger.log(3, rr, "scan request ignored since still under process");
	    					}
	    				} 
	    				else {
	    					FCSSyncLogger.log(3, rr, "scan request ignored since still under process");
	    				}
	    			}
	    		} catch (Exception e) {
	    			FCSSyncLogger.log(rr, e);
	    		}
	    	}
	    	
    	} catch (Exception e) {
    		FCSSyncLogger.log(e);
    	}  
    	    	
    	// Reached even after the exceptions logged above, and after the context has been closed.
    	_syncControl.setSyncServerStarted(false);
        FCSSyncLogger.log(1, "FCSSyncFeeder Stopping");
    }

    public void getXMLStatus(Document xmlDocument, Element xmlElement) {
    	long errorCount = 0;
    	long lastSize = 0;
    	long lastCount = 0;
    	boolean running = false;

		// The error count, size and file count are overwritten on each pass, so they come from the
		// last meta rule in the list; running is true if any meta rule is still processing.
		for (FCSMetaRule rr : _metarules)
		{
			errorCount = rr.getCurrentErrorCount ();
			lastSize = rr.getCurrentFileSize ();
			lastCount = rr.getCurrentFileCount ();
			running = running || rr.isRuleStillProcessed();
		}	

	    // XML Root
		Element root = xmlDocument.createElement("Tenant");
		xmlElement.appendChild(root);
		
		FcsXMLUtils.setElementValue(root, "name", _syncControl.getName());
		FcsXMLUtils.setElementValue(root, "lastOK", errorCount==0);
		FcsXMLUtils.setElementValue(root, "size", lastSize);
		FcsXMLUtils.setElementValue(root, "count", lastCount);
		FcsXMLUtils.setElementValue(root, "running", running);
		FcsXMLUtils.setElementValue(root, "lastrundate", _lastRundate);
    }

}
