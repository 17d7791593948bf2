/*
 * Syncs the logical files of a store from a source location to a destination with a pool of
 * FCSSyncRunner threads. Items are fed through dispatchBus2Sync into a UniqFIFO, and
 * dispatchFeedEnd marks the end of the feed. setupRunners resets the queue and counters, then
 * starts _concurrency runners, each given this rule. The queue is read through pop, and progress
 * comes back through notifydone, notifyerror and notifySyncEnd. The last notifySyncEnd calls end,
 * which logs getReport and records the finish date.
 */
package com.lanvebex.fcs.syncserver.rule;

import com.lanvebex.fcs.backend.model.LogicalFile;
import com.lanvebex.fcs.syncserver.FCSSyncControl;
import com.lanvebex.fcs.syncserver.FCSSyncFlow;
import com.lanvebex.fcs.syncserver.FCSSyncLogger;
import com.lanvebex.fcs.syncserver.FCSSyncRunner;
import com.lanvebex.fcs.syncserver.FcsSyncServerAbstraction;
import com.lanvebex.fcs.syncserver.UniqFIFO;
import com.lanvebex.fcs.syncserver.filemdaccess.BUS2Sync;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

public class FCSSyncRule extends FCSRule {

	public static DecimalFormat mbFormat = new DecimalFormat(".###");
	protected FCSSyncFlow _flow;
	/**
	 * The queue counts as full only above this size: 2000 pending items is not full, 2001 is.
	 */
	private final static int _SYNCQUEUE_MAXSIZE=2000;
	
	private final UniqFIFO _bus2syncQueue;
	public final static String FILTER_TYPE = "none"; 
	 
	 protected ArrayList<FCSSyncRunner> runners=new ArrayList<FCSSyncRunner>();
	 /**
	  * Runners not yet ended. It is set to _concurrency in setupRunners and lowered in
	  * notifySyncEnd.
	  */
	 private int activerunner;
	 protected int _retard =0;
	 public FCSSyncRule(String name,String store,String source,String dest,SyncTrigger trigger,int concurrency,boolean isDb, String id){
		 super(name,trigger,concurrency,isDb,id);
		 _flow=new FCSSyncFlow(store,source,dest);
		 _bus2syncQueue=new UniqFIFO(); 
	 }
	 
	 //used by the rule decorators
	 public FCSSyncRule(FCSSyncRule rule){
		 super(rule);
		 this._flow=rule._flow;
		 this._retard =rule._retard;
		 _bus2syncQueue=new UniqFIFO(); 
	 }
	 public ArrayList<FCSSyncRunner> getRunner() {
		return runners;
	}
	 
	 public void setRetard(int retard){
		 _retard =retard;
	 }
	 public int getRetard(){
		 return _retard;		 		 
	 }
	 @Override
	public String toString() {
		StringBuffer sb=new StringBuffer(50);
		sb.append(this.toLogString());
		sb.append("\n");
		sb.append(this.getTriggerName());
		return sb.toString();
	}
	
	public String toLogString(){
		StringBuffer sb=new StringBuffer(50);
		sb.append("SyncRule(");
		sb.append(this._name);
		sb.append(";");
		sb.append(_flow._store);
		sb.append(":");
		sb.append(_flow._source);
		sb.append("->");
		sb.append(_flow._dest);
		sb.append(")");
		return sb.toString();
	}

	 public String getDestName(){
		 return _flow._dest;		 		 
	 }
	 
	 public String getSourceName(){
		 return _flow._source;		 		 
	 }
	
	 public String getStoreName(){
		 return _flow._store;		 		 
	 }
	 
	 public FCSSyncFlow getFlow(){
		 return _flow;
	 }
	 
	/**
	 * Passes null where FormatFilterRuleDecorator passes its format list.
	 */
	public Iterator<LogicalFile> getIterator(FcsSyncServerAbstraction bussvc) throws Exception {
		return bussvc.getLogicalFileIterator(null,this.getFlow());
	}

	/**
	 * Returns true while the queue holds any item or any runner reports work. With an empty queue
	 * and no runners it returns false.
	 */
	public boolean isRuleStillProcessed(){
		if(this._bus2syncQueue.size()!=0)
			return true;
		for(FCSSyncRunner r : runners)
			if(r.isRuleStillProcessed())
				return true;
		
		return false;
	}

	public boolean isReadyToRun(FcsSyncServerAbstraction bussvc) throws Exception{
		return this._trigger.isReadyToRun(bussvc,this._flow);
	}

	public boolean IsSyncQueueFilled(){
		return _bus2syncQueue.getPendingSyncSize()>_SYNCQUEUE_MAXSIZE;
	}
	
	public void dispatchFeedEnd() {
		 _bus2syncQueue.endreached();
	}
	
	/**
	 * Collections.shuffle reorders the caller's list in place. Null entries are skipped, and items
	 * on max retries are logged at level 3 and dropped. For example, five entries with one null
	 * and one on max retries return 3.
	 */
	public int dispatchBus2Sync(ArrayList<BUS2Sync> busarray,FCSSyncControl control){
		int added=0;
		Collections.shuffle(busarray);
		for(BUS2Sync sync : busarray){
			if(sync==null)
				continue;
			else if(control.isBusOnMaxRetries(sync)){
				FCSSyncLogger.log(3, sync.toLogString()+" is on maxretry, not synchronized");
			}else{
				_bus2syncQueue.push(sync);
				added++;
			}
		}
		return added;
	}
	
	/**
	 * The queue is reset and activerunner is set before any thread starts, so an early
	 * notifySyncEnd cannot count down from a stale value. With concurrency 3, the runners are
	 * name_Runner_0 to name_Runner_2, and end runs after the third notifySyncEnd. With concurrency
	 * 0, no runner starts.
	 */
	public void setupRunners(FCSSyncControl control){
		
		_bus2syncQueue.reset();
		runners.clear();
		activerunner=this._concurrency;
		currentFileCount=0;
		currentFileSize=0;	//for iterative statistics
		currentErrorCount=0;
		
		 
		for(int i=0;i<this._concurrency;i++){
			FCSSyncRunner runner=new FCSSyncRunner(this,control);
			runner.setName(_name+"_Runner_"+i);
			runners.add(runner);
			startRunner(runner);
		}
	}

	 protected void startRunner(FCSSyncRunner runner) {
		 runner.start();
	 }

	/**
	 * Only interrupts the runners; it does not wait for them to finish.
	 */
	public void stopThreads(FCSSyncControl control){
		for(FCSSyncRunner r : runners)
			r.interrupt();
	}

	public String getFilterType() {
		return FILTER_TYPE;
	}

	public String getFilterValue() {
		return "";
	}

	/**
	 * Returns a new HashMap each call, which execImport then extends.
	 */
	public Map<String, String> getImportProperties() {
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("FCSSyncServerSyncRule.filterType", this.getFilterType());
		params.put("FCSSyncServerSyncRule.filterValue", this.getFilterValue());
		params.put("FCSSyncServerSyncRule.store", this.getFlow().getStore());
		params.put("FCSSyncServerSyncRule.locationSource", this.getFlow().getSource());
		params.put("FCSSyncServerSyncRule.locationDestination", this.getFlow().getDest());
		return params;
	}

	public String getBusType(){
		return "FCSSyncServerSyncRule";
	}
	
	public BUS2Sync pop() throws InterruptedException{
		return _bus2syncQueue.pop();
	}
	public void push(BUS2Sync bus){
		_bus2syncQueue.push(bus);
	}

    /**
     * Failed items are counted as errors and add no size.
     */
    public  void notifyerror(BUS2Sync bus) {
    	currentErrorCount++;
     }

    /**
     * Adds one file and its size to this run's counters.
     */
    public  void notifydone(BUS2Sync bus) {
    	currentFileCount++;
    	currentFileSize+=bus.getFileSize();
    } 
    
    /**
     * Synchronized so that runners ending at the same time each lower the count. end runs when the
     * count reaches zero.
     */
    public synchronized void notifySyncEnd(FcsSyncServerAbstraction bussvc){
    	activerunner--;
    	if(activerunner==0)
    		end(bussvc);
    }

	public void end(FcsSyncServerAbstraction bussvc) {
		FCSSyncLogger.log(this, getReport());
		setLastFinishedRunDate(bussvc,Calendar.getInstance());
	}

	/**
	 * Needs the trigger's last run date to be set. Each call adds this run's counts into the
	 * totals.
	 */
	public String getReport() {
		long syncduration = System.currentTimeMillis() - this._trigger.getLastRunDate().getTime().getTime();	
		totalFileCount +=currentFileCount;
		totalFileSize += currentFileSize;
		
		// The elapsed time is formatted as a GMT time of day. For example, 3723004 ms prints
		// 01:02:03:004, and durations of a day or more wrap around.
		SimpleDateFormat f=new SimpleDateFormat("HH:mm:ss:SSS");
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		Date d=new Date(syncduration);
		
		// Sizes are shown in decimal megabytes. For example, 2500000 bytes prints 2.5.
		// mbFormat is shared by every rule, so it is used under its own lock.
		String sizeStr, totalsize;
		synchronized (mbFormat) {
			sizeStr= mbFormat.format((double) currentFileSize/1000000);
			totalsize= mbFormat.format((double) totalFileSize/1000000);
		}
		StringBuffer sb=new StringBuffer(30);
		sb.append(sizeStr);
		sb.append(" Megabytes, ");
		sb.append(currentFileCount);
		sb.append(" files");
		sb.append(" have been synchronized");
		sb.append(" in ");
		sb.append(f.format(d));
		sb.append("\n");
		sb.append("A total of "+totalsize+" Megabytes, "+totalFileCount+" files " +
				" have been synchronized");
		
		return sb.toString();
	}



}
