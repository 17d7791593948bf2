/*
 * Supplies a sync-rules model with no fields, in which each query shown returns null, 0 or nothing
 * and each mutator leaves state untouched. Instances come only from getGUIModel, which builds a
 * fresh object on each call. Callers that use the returned lists, enumerations or rule models must
 * handle null.
 */
package com.lanvebex.fcs.syncserver;

import com.lanvebex.fcs.syncserver.filemdaccess.BUS2Sync;
import com.lanvebex.fcs.syncserver.rule.FCSSyncRule;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import matrix.db.Context;
import matrix.util.MatrixException;

public class FCSSyncRulesGUIModel extends IFCSSyncRulesModel {
	/**
	 * Private, so getGUIModel is the only way to obtain an instance.
	 */
	private FCSSyncRulesGUIModel() {
	}
	public static IFCSSyncRulesModel getGUIModel() {
		return new FCSSyncRulesGUIModel();
	}

	public List<String> getLocations(Context context, String store)throws MatrixException {
		return null;
	}

	public List<String> getStores(Context context) throws MatrixException {
		return null;
	}

	public int getLoadedRulesCount() {
		return 0;
	}

	public IFCSSyncRuleModel getRunningRuleModel(String name) {
		return null;
	}

	public List<SyncView> getStoreSynchroViews(Context context, String store,String select) throws MatrixException {
		return null;
	}

	public List<SyncView> getStoreSynchroViews(Context context, String store) throws MatrixException {
		return null;
	}

	public Enumeration<String> getLoadedRulesNames() {

		return null;
	}

	public Enumeration<String> getRunningRulesNames() {

		return null;
	}

	public void setLoadedRules(Vector<FCSSyncRule> newLoadedRules) {
	}

	/**
	 * Both notify methods return null, so a caller that logs through the returned object must
	 * check for null first.
	 */
	public IFCSSyncLoggable notifyRuleEnd(FCSSyncRule theFCSSyncRule) {
		return null;
	}

	public IFCSSyncLoggable notifyRuleStart(FCSSyncRule theFCSSyncRule) {
		return null;
	}

	public IFCSSyncRuleModel getLoadedRuleModel(String theName) {
		return null;
	}

	public void addBus2Sync(BUS2Sync theBus2Sync) {
		return;
	}

	public void addBus2Sync(ArrayList<BUS2Sync> theBus2SyncList) {
	}

	public Iterator<String> getSyncRulesForStore(String theStore) {
		return null;
	}

	/**
	 * Returns 0 for any argument, including null.
	 */
	public long removeBus2Sync(BUS2Sync theBus2Sync) {
		return 0;
	}
   
	
}
