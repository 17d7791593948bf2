/*
 * Holds a fixed set of FCSSyncRunner threads for one concurrent rule, all sharing one
 * SyncRunnerFlags. The constructor only builds the threads, and startAll must be called to run
 * them. getLazyRunner first returns the runner already bound to a bus ID. Otherwise it picks the
 * least loaded runner, starting from a rotating index, and records that binding until
 * removeBusRunner drops it.
 */
package com.lanvebex.fcs.syncserver;

import com.lanvebex.fcs.syncserver.filemdaccess.BUS2Sync;
import com.lanvebex.fcs.syncserver.rule.IFCSSyncRule;

import java.util.ArrayList;

import matrix.util.MatrixException;

class FCSSyncRunnerPool {
    
    /**
     * Threads and runners are added in pairs, so each index refers to the same worker in both
     * lists.
     */
    private ArrayList<Thread> _Threadpool;
    private ArrayList<FCSSyncRunner> _RunnerPool; 
    private ConcurrentHashMapWrap _busRunnerHash; 
    IFCSSyncRule _syncRule;
    /**
     * Rotating start index for the next choice, wrapping back to 0.
     */
    private int _lastThread = 0;

    public boolean isRuleProcessed(IFCSSyncRule rule) {
        for( int i = 0; i < _RunnerPool.size(); ++i) {
            FCSSyncRunner runner = _RunnerPool.get(i);
            if( !runner.isIDLE())
                return true;
        }
        return false;
    }

    public void removeBusRunner(BUS2Sync bus2sync)
    {
        String busId = bus2sync.getBusID();
        // Only bus IDs longer than 10 characters are ever bound, matching the check in
        // getLazyRunner.
        if(null != busId && busId.length() > 10)
            _busRunnerHash.remove(busId);
    }
    
    public FCSSyncRunnerPool(IFCSSyncRule rule, FCSSyncRunnerFactory rnrFactory)
    {
        // Threads are only instantiated here; startAll() starts them
        int poolSize = rule.getConcurrency();
        
        _syncRule = rule;
        
        _Threadpool = new ArrayList<Thread>(poolSize);
        _RunnerPool = new ArrayList<FCSSyncRunner>(poolSize);
        
        _busRunnerHash = new ConcurrentHashMapWrap(20);
        
        // A single flags object is shared by every runner in this pool.
        SyncRunnerFlags pushFlags = new SyncRunnerFlags();
        for(int i = 0; i < poolSize; i++) {
            FCSSyncRunner runner = new FCSSyncRunner(rnrFactory, rule.getFlow(), pushFlags);
            // Threads are named after the rule and index, for example "R-0" and "R-1".
            Thread thread = new Thread(runner, rule.getRuleName() + "-" + i);
            _Threadpool.add(thread);
            _RunnerPool.add(runner);
        }
    }
    
   public FCSSyncRunner getLazyRunner(BUS2Sync bus2Sync) throws MatrixException
   {
        int numThreads = _RunnerPool.size();
        String busId = null;
        if(null != bus2Sync) {
            //
            //Check if the OID is set. 
            //
            busId = bus2Sync.getBusID();
            if(null != busId &&  busId.length() > 10) {
                FCSSyncRunner lastRunner = (FCSSyncRunner)_busRunnerHash.get(busId);
                if (null != lastRunner) {                    
                    return lastRunner;
                }
            }
        }
        
        
        FCSSyncRunner lastRunner = _RunnerPool.get(_lastThread);
        // With 3 runners and _lastThread at 2, runner 2 becomes the candidate and the index wraps
        // to 0.
        _lastThread =  ++_lastThread < numThreads ? _lastThread : 0;
        long pendingSize = lastRunner.getPendingSyncSize();
        // Pick the runner with the fewest pending syncs
        for(int i = 0; i < numThreads && pendingSize > 0; ++i) {
            FCSSyncRunner currRunner = _RunnerPool.get(i);
            long currPendingSize = currRunner.getPendingSyncSize();
            // A strict comparison keeps the earlier runner on ties, and the loop stops once a
            // candidate has 0 pending syncs. With pending counts [3,1,1] and a start at index 0,
            // index 1 is chosen.
            if(pendingSize > currPendingSize) {
                pendingSize = currPendingSize;
                lastRunner = currRunner;
            }
        }
        if(null != busId &&  busId.length() > 10) {
            //
            //OID is set. Add to HashMap 
            //
            _busRunnerHash.put(busId, lastRunner);
        }
        return lastRunner;            
    }
   
    public void startAll() {
        int poolSize = _Threadpool.size();
        for(int i = 0; i < poolSize; ++i) {
            // Thread.start throws if called twice, so this runs once, right after the pool is
            // built.
            _Threadpool.get(i).start();
        }
    }
    
    public synchronized void dispatchFlagBus(BUS2Sync bus2Sync) {
        for(FCSSyncRunner runner : _RunnerPool) {
            runner.addBus2Sync(bus2Sync);
        }
    }
}
