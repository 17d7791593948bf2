/*
 * Background thread that decides when sync rules run. Rules come from XML streams via readRules,
 * from meta rules that expand into sync rules on each pass, and, when the control reads DB rules,
 * from a DB query reloaded every pass. Each pass refreshes DB rules, expands ready meta rules,
 * validates XML and DB rules through filterRules, and then starts one FCSSyncRunnerFeeder per
 * ready rule that is neither still processing nor already fed. The runner is registered with
 * FCSSyncControl. Passes are separated by a sleep, and the loop ends on doStop, interrupt or a
 * context error.
 */
package com.lanvebex.fcs.syncserver;

import com.lanvebex.fcs.syncserver.filemdaccess.FileDataService;
import com.lanvebex.fcs.syncserver.rule.DailySyncTrigger;
import com.lanvebex.fcs.syncserver.rule.DelaySyncTrigger;
import com.lanvebex.fcs.syncserver.rule.FCSMetaRule;
import com.lanvebex.fcs.syncserver.rule.FCSSyncRule;
import com.lanvebex.fcs.syncserver.rule.MonthlySyncTrigger;
import com.lanvebex.fcs.syncserver.rule.SizeSyncTrigger;
import com.lanvebex.fcs.syncserver.rule.SyncTrigger;
import com.lanvebex.fcs.syncserver.rule.WeeklySyncTrigger;
import com.lanvebex.fcs.syncserver.xml.FCSRuleParser;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class FCSSyncFeeder extends Thread  implements Tags
{
	/**
	 * Holds the configured seconds times 1000, for example 60 becomes 60000. The same value is the
	 * loop sleep and is passed to the rule parser and to the time triggers.
	 */
	protected final int _rulesCheckMilliSecondElapse;
	private final ArrayList<FCSSyncRule>_rules;
	protected final ArrayList<FCSMetaRule>_metarules;
	/**
	 * Maps each DB rule id to its parsed rule. updateDBRules replaces the whole map on each
	 * successful refresh instead of editing it.
	 */
	protected HashMap<String, DBrule> _dbrules;
	protected final FCSSyncControl _syncControl;
	/**
	 * Set by doStop and checked at the top of each loop pass.
	 */
	protected boolean _stop;

	/**
	 * Stops the runner threads of the XML rules in _rules, then interrupts this thread so a
	 * pending sleep ends at once.
	 */
	public void doStop(){
		// stop Feeder
		_stop = true;

		// stop all runners
		for (FCSSyncRule r : _rules) {
			r.stopThreads(_syncControl);
			FCSSyncLogger.log("Sending stop message to " + r);
		}
        interrupt();
	} //EO dostop
	
	/**
	 * Clears only the XML rules; meta rules and DB rules are left as they are.
	 */
	public void removeRules(){
		_rules.clear();
	} //EO removeRules

	public ArrayList<FCSSyncRule> getRules(){
		return _rules;
	} //EO getRules

	/**
	 * Sums the concurrency of XML rules and meta rules; DB rules are not counted. For example, XML
	 * rules of 2 and 1 plus a meta rule of 4 give 7.
	 */
	public int getFlowCount() {
		int totalFlow = 0;
		if(null != _rules) {
    		Iterator<FCSSyncRule> frIterator = _rules.iterator();
    		while (frIterator.hasNext()) {
    			FCSSyncRule rule = frIterator.next();
    			totalFlow += rule.getConcurrency(); 
    		}//EO each rule
		}
		if(null != _metarules){
            Iterator<FCSMetaRule>mrIterator = _metarules.iterator();
            while (mrIterator.hasNext()) {
				FCSMetaRule metaRule = mrIterator.next();
            	totalFlow += metaRule.getConcurrency();
            }
		}
		return totalFlow;
	} //EO getFlowCount

	/**
	 * Rejects zero or negative intervals so the loop never spins without sleeping.
	 */
	public FCSSyncFeeder (FCSSyncControl syncControl, int rulesCheckSecondElapse) {
		super(syncControl.getName() + "FCSSyncFeeder");
		if (rulesCheckSecondElapse <= 0) {
			throw(new RuntimeException("rulesCheckSecondElapse must be positive"));
		}
        _rulesCheckMilliSecondElapse = rulesCheckSecondElapse * 1000 ;
		_rules = new ArrayList<FCSSyncRule>();
		_metarules = new ArrayList<FCSMetaRule>();
		_dbrules = new HashMap<String, DBrule>();
		_syncControl = syncControl;
		_stop = false;
    }
	/**
	 * The parser appends to the existing lists, and the logging loops then list every rule held,
	 * including ones loaded before.
	 */
	public void readRules(ArrayList<InputStream> ruleContents, FcsSyncServerAbstraction abs) throws ParserConfigurationException, SAXException, IOException {
        for (InputStream ruleContent : ruleContents) {
        	FCSRuleParser.parse(new InputSource(ruleContent), _rulesCheckMilliSecondElapse, abs, _rules, _metarules);
        }
		for (FCSSyncRule rule : _rules){
			FCSSyncLogger.log(rule.toString() + " sync rule has been added");
		}
		for (FCSMetaRule rule : _metarules){
			FCSSyncLogger.log(rule," meta rule has been added");
		}
	}//EO readRules

	/**
	 * The rule is appended without any duplicate check.
	 */
	public void addRule(FCSMetaRule metaRule) {
		_metarules.add(metaRule);
		FCSSyncLogger.log(metaRule.toString() + " meta rule has been added");
	}//EO addRule

	public ArrayList<FCSMetaRule> getMetaRules(){
		return _metarules;
	}//EO getMetaRules
	
	@Override
	public void run() {
		// Marked started before the context is created, and reset to false on every exit path
		// below.
		_syncControl.setSyncServerStarted(true);
		try {
			// Context for the Feeder
			try (FcsSyncServerAbstraction abs = _syncControl.createContext("FCSSyncServerRunner")) {
				while (!_stop && ! isInterrupted()){
					// load rules from DB; a failed reload is logged and the previous DB rules are kept
					try {
						updateDBRules(abs);
					} catch (Exception e) { FCSSyncLogger.log(e); }
					
					// Rebuilt on every pass, so the rules run on a pass are only the meta-rule
					// expansions of that pass plus the currently valid XML and DB rules.
					ArrayList<FCSSyncRule> rulesReadyToRun = new ArrayList<FCSSyncRule>();

					// handle Meta rules
					for(FCSMetaRule rule : _metarules){
						// A failure in one meta rule is logged and the remaining meta rules are
						// still processed.
						try {
						if (rule.isReadyToRun(abs)) { // run rule
							// avoid a rerun of the rule (for a Rule delayed) if previous rule is still processing its spawned rules
							if (!rule.isRuleStillProcessed()) {
								// The start date is stamped before expansion. The finally clause
								// records the finish date even if getRules throws, so the rule's
								// trigger always sees the run as ended.
								rule.setLastRunDate(abs, Calendar.getInstance());
								try {
									rulesReadyToRun.addAll(rule.getRules(abs, _syncControl));
								} finally {	rule.setLastFinishedRunDate(abs, Calendar.getInstance());}
							}
							else{
								FCSSyncLogger.log(3, rule, "scan request ignored since still under process");
							}
							}
						} catch (Exception e) {FCSSyncLogger.log(rule, e);}
					} // rule
					// rules from XML or DB
					
					rulesReadyToRun.addAll(filterRules(abs, false));
					// Expanded rules are added before the XML and DB rules that filterRules
					// returns with hasToStop false. Invalid rules are logged and left out of this
					// pass rather than stopping the feeder.
					for (FCSSyncRule rule : rulesReadyToRun) {
						try {
							if ( rule.isReadyToRun(abs) ){
								// Two guards are needed: the rule's own processing flag, and
								// FCSSyncControl's record of a live runner thread for it.
								if ( !rule.isRuleStillProcessed() && ! _syncControl.isRuleFeed(rule) ) {
									FCSSyncRunnerFeeder fr = new FCSSyncRunnerFeeder(rule, _syncControl);
									fr.start();
									_syncControl.setRuleFeed(rule, fr);
								}
								else {
									FCSSyncLogger.log(3, rule, "scan request ignored since still under process");
								}
							} // if readyToRun							
						}
						catch (Exception e) { FCSSyncLogger.log(rule, e); }
						
					}
					try {
						// An interrupt from doStop ends the sleep and leaves the loop immediately.
						sleep(_rulesCheckMilliSecondElapse);
					} catch (InterruptedException ie) {
						break;
					}
				}			
			}
		} catch (Exception e) {
			// Reached when creating or closing the feeder context fails, which ends the feeder.
			FCSSyncLogger.log(e);
		}
		_syncControl.setSyncServerStarted(false);
		FCSSyncLogger.log("FCSSyncFeeder Stopping"); 
	}
	
	/**
	 * Does nothing unless the control reads DB rules. A new map is built from the query rows. A
	 * row whose id and modified value match the previous map reuses the same DBrule object, so its
	 * trigger state survives; every other row gets a new rule and trigger.
	 */
	protected void updateDBRules(FcsSyncServerAbstraction abs) throws Exception {
		if ( _syncControl.isReadDBRules() ) {
			FCSSyncLogger.log(1, "Looking for rules in DB");
			// compare with previous rule list

			HashMap<String, DBrule> dbrulesOLD = _dbrules;
			HashMap<String, DBrule> dbrulesNEW = new HashMap<String, DBrule>();

			// Each row is a field-name-to-value map; unknown field names are ignored by the switch
			// below.
			List<HashMap<String, String>> rsDBRules = abs.getDBRules();
			Iterator<HashMap<String, String>> Rules = rsDBRules.iterator();

			while(Rules.hasNext()){
				// Fields missing from a row keep these defaults: empty strings, concurrency 1 and
				// no run dates.
				String FCS_Oid ="";
				String FCS_Name ="";
				String FCS_Type ="";
				String TriggerType ="";
				String TriggerValue ="";
				String StoreName ="";
				String srcLocation ="";
				String destLocation ="";
				String modified = null;
				int concurrency = 1;
				Calendar last_run = null;
				Calendar last_finished_run = null;
				HashMap<String, String> oneRule = Rules.next();
				Set<Map.Entry<String, String>> oneRuleEntry = oneRule.entrySet();
				Iterator<Map.Entry<String, String>> oneRuleIterator = oneRuleEntry.iterator();
				while(oneRuleIterator.hasNext()){
					Map.Entry<String, String> oneField = oneRuleIterator.next();
					switch (oneField.getKey()) {
					case "id" : FCS_Oid =  oneField.getValue(); break;
					case "name" : FCS_Name =  oneField.getValue(); break;
					case "type" : FCS_Type =  oneField.getValue(); break;
					case "modified" : modified =  oneField.getValue(); break;
					case "FCSSyncServerRule.triggerType": TriggerType =  oneField.getValue(); break;
					case "FCSSyncServerRule.triggerValue": TriggerValue =  oneField.getValue(); break;
					case "FCSSyncServerSyncRule.store" : StoreName =  oneField.getValue(); break;
					case "FCSSyncServerSyncRule.locationSource" : srcLocation=  oneField.getValue(); break;
					case "FCSSyncServerSyncRule.locationDestination" : destLocation=  oneField.getValue(); break;
					// A non-numeric value throws NumberFormatException. This aborts the whole
					// refresh, and run keeps the previous _dbrules because the swap at the end is
					// never reached.
					case "FCSSyncServerRule.concurrency" : concurrency=  Integer.parseInt(oneField.getValue()); break;
					case "FCSSyncServerRule.lastStart" : String lastRun=  oneField.getValue();
						 // An empty date string leaves the run date null rather than failing to
						 // parse.
						 if (!lastRun.isEmpty()) {
							last_run = Calendar.getInstance();
							last_run.setTime(abs.parseDate(lastRun));
						}
						break;
					case "FCSSyncServerRule.lastEnd" : String lastFinishedRun=  oneField.getValue();
						 if (!lastFinishedRun.isEmpty()) {
							 last_finished_run = Calendar.getInstance();
							 last_finished_run.setTime(abs.parseDate(lastFinishedRun));
						}
						break;
					} // switch
				}
				
				FCSSyncLogger.log(1, "found " + FCS_Name);
				
				DBrule olddbrule = dbrulesOLD.get(FCS_Oid);
				// A null modified value never matches, so such rows are rebuilt on every pass.
				if ((olddbrule != null) && (modified != null) && (modified.equals(olddbrule.modified))) {
					// unchanged rule, keep the previous one
					dbrulesNEW.put(FCS_Oid, olddbrule);
				}
				else {
					Calendar ts = null;

					SyncTrigger trigger = null;

					switch(TriggerType) {
						case "monthly" :
							DateFormat[] df_monthly = MonthlySyncTrigger.getSupportedDateformats(null);
							ts = parseDate(TriggerValue, df_monthly);
							trigger = new MonthlySyncTrigger(ts, _rulesCheckMilliSecondElapse);
							break;

						case "weekly" :
							DateFormat[] df_weekly = WeeklySyncTrigger.getSupportedDateformats(null); 
							ts = parseDate(TriggerValue, df_weekly);
							trigger = new WeeklySyncTrigger(ts, _rulesCheckMilliSecondElapse);
							break;

						case "daily" :
							DateFormat[] df_daily = DailySyncTrigger.getSupportedDateformats(null);
							ts = parseDate(TriggerValue, df_daily); 
							trigger = new DailySyncTrigger(ts, _rulesCheckMilliSecondElapse);
							break;

						case "delay" :
							DateFormat[] df_delay = DelaySyncTrigger.getSupportedDateformats(null);
							// Both the value and "00:00" are parsed with the same formats, so for
							// a time-of-day value the difference is the delay in milliseconds. For
							// example, "01:30" gives 5,400,000.
							Calendar midnight = parseDate("00:00", df_delay);
							ts = parseDate(TriggerValue, df_delay);
							trigger = new DelaySyncTrigger(ts.getTime().getTime() - midnight.getTime().getTime());
							break;

						// The value must be a whole number; otherwise NumberFormatException aborts
						// the refresh as for concurrency.
						case "size" :
							long maxSize = Long.parseLong(TriggerValue);
							trigger = new SizeSyncTrigger(maxSize);
							break;

						default :
							FCSSyncLogger.log(4, "Unknow type of trigger " + TriggerType);
					} // switch

					// A row with an unknown trigger type is left out of the new map, so a rule
					// that was loaded before disappears.
					if (trigger == null) continue;

					// Only rows of type FCSSyncServerSyncRule produce a rule; rows of any other
					// type are dropped from the new map.
					switch(FCS_Type) {
						case "FCSSyncServerSyncRule" :
					
							FCSSyncRule dbrule = new FCSSyncRule(FCS_Name, StoreName, srcLocation, destLocation, trigger, concurrency, true, FCS_Oid);
							// The start and end times recorded in the DB are carried onto the new
							// trigger.
							trigger.setLastRunDate(last_run);
							trigger.setLastFinishedRunDate(last_finished_run);

							FCSSyncLogger.log(1, "adding rule dbrule :  " + dbrule);
							DBrule dbRuleEntry = new DBrule();
							dbRuleEntry.rule = dbrule;
							dbRuleEntry.modified = modified;
							dbrulesNEW.put(FCS_Oid, dbRuleEntry);
						default:
					} // switch
				} //else
			} // while rs DB rules
			// The map is swapped only after every row succeeded, so a failure part way keeps the
			// old rules intact.
			_dbrules = dbrulesNEW;
			FCSSyncLogger.log(1, "dbrules are " + _dbrules);
		} // if isReadDBRules
	}

    /**
     * Tries each format in order and keeps the first that parses. If all fail, the last
     * ParseException is rethrown. An empty format array leaves date null, and Calendar.setTime
     * then throws NullPointerException.
     */
    private static Calendar parseDate(String toParse, DateFormat[] formats) throws ParseException {
        Date date = null;

        for (int iIndex = 0, iLength = formats.length; iIndex < iLength; ++iIndex) {
        	try {
        		date = formats[iIndex].parse(toParse);
        		break; // First parser succeeds
        	}
        	catch (ParseException ex) {
        		if (iIndex == iLength - 1) {
        			throw ex;
        		}
        	} // catch
        } // for

        Calendar ts = Calendar.getInstance();

        ts.setTime(date); 

        return ts;
    }
	
	// return the rules to be run,
	//		checking their store and locations
	// return a collection of FCSSyncRule
	public Collection<FCSSyncRule> filterRules(FcsSyncServerAbstraction abs, boolean hasToStop) {
		// With hasToStop true (startup), a cache or rule error throws; with false (the run loop),
		// errors are only logged. XML and DB rules are checked, but meta rules are not.
		FCSSyncLogger.log(1, "filterRules start");
		// Cache the Store and locations for performance.
		try {
			FileDataService.fillStoresLocationHash(abs);
		}
		catch (Exception e) {
			if ( hasToStop ) {
				throw( new IllegalArgumentException(e));
			}
			else {
				FCSSyncLogger.log(e); // error is only logged
			}
		}
		ArrayList<FCSSyncRule> allRules = new ArrayList<FCSSyncRule>();		
		// rules from xml
		allRules.addAll(_rules);
		
		// rules from dbrules
		for (DBrule rule : _dbrules.values()) {
			allRules.add(rule.rule);
		}
		FCSSyncLogger.log(1, "filterRules all rules are " + allRules);
		
		ArrayList<FCSSyncRule> goodRules = new ArrayList<FCSSyncRule>();
		for ( FCSSyncRule scannedRule : allRules) {
			// Null entries are skipped.
			if (null == scannedRule) { continue; }
			try {
				// The store must exist. Source and destination must each be either the store
				// itself or one of its locations, as given by the cache filled above.
				String storeName = scannedRule.getStoreName();
				String destName = scannedRule.getDestName();
				String sourceName = scannedRule.getSourceName();

				// is a store ?
				if (!FileDataService.isStore(storeName)) {
					throw(new IllegalArgumentException("<" + storeName + "> is not a store, check spelling"));
				}

				// src in store ?
				if (!sourceName.equals(storeName) && !FileDataService.isLocation4Store(sourceName, storeName)) {
					throw(new IllegalArgumentException("<" + sourceName + "> is not a location for store " + storeName));
				}

				// dst in store ?
				if (!destName.equals(storeName) && !FileDataService.isLocation4Store(destName, storeName)) {
					throw(new IllegalArgumentException("<" + destName + "> is not a location for store " + storeName));
				}
				FCSSyncLogger.log(1, "filterRules adding rule " + scannedRule);
				goodRules.add(scannedRule);

			}
			catch (Exception e) {
				// At startup, the first bad rule aborts the call. In the loop, it is logged at
				// level 3 and skipped, so the other rules still run.
				if (hasToStop) {
					throw( e);
				}
				else {
					// send log
					FCSSyncLogger.log(3, e.toString());
				}

			} // e.g. bad store
		}// EO for each rule
		FCSSyncLogger.log(1, "filterRules rules are " + goodRules);
		return goodRules;
	}// EO filterRules
}
