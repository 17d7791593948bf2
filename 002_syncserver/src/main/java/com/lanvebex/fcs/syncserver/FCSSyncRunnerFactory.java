/*
 * Routes sync work for rules to runners. Rules with a concurrency above zero get one
 * FCSSyncRunnerPool per rule name, created and started on first use. Other rules share one
 * FCSSyncRunner per flow; that runner is registered with the FCSSyncControl task pool, and the
 * number of such runners is capped at maxThreads. Every method except getFCSSyncControl is
 * synchronized on the factory, so both maps are read and written only under its lock.
 * notifyBusRemove clears the bus-to-runner binding that a pool keeps.
 */
package com.lanvebex.fcs.syncserver;

import com.lanvebex.fcs.syncserver.filemdaccess.BUS2Sync;
import com.lanvebex.fcs.syncserver.rule.FCSSyncFlow;
import com.lanvebex.fcs.syncserver.rule.IFCSSyncRule;

import java.util.HashMap;

import matrix.util.MatrixException;

class FCSSyncRunnerFactory {

    /**
     * Maps each flow to its runner for rules without concurrency; its size is what the maxThreads
     * cap counts.
     */
    private final HashMap<FCSSyncFlow, FCSSyncRunner> _fluxRunnerHash;
    /**
     * Maps each rule name to its pool; nothing here removes a pool once added.
     */
    private final HashMap<String, FCSSyncRunnerPool> _RunnerPoolHash;
    /**
     * Limits only per-flow runners; threads inside pools are not counted.
     */
    private final int _maxThreads;
    private final FCSSyncControl _syncControl;

    public FCSSyncRunnerFactory(FCSSyncControl ctrl, int maxThreads) {
        super();
        _syncControl = ctrl;
        _fluxRunnerHash = new HashMap<FCSSyncFlow, FCSSyncRunner>();
        _maxThreads = maxThreads;
        _RunnerPoolHash = new HashMap<String, FCSSyncRunnerPool>();
    }

    /**
     * Synchronized like the other methods, since it may create a pool and write _RunnerPoolHash.
     */
    public synchronized boolean isRuleProcessed(IFCSSyncRule rule) throws MatrixException {
        // On the pool path, the answer is true when any runner of that pool is busy.
        if(rule.getConcurrency() > 0) {
            //
            //Rule Concurrency is set.
            //
            String ruleName = rule.getRuleName();
            FCSSyncRunnerPool runnerPool = _RunnerPoolHash.get(ruleName);
            if(null == runnerPool) {
                runnerPool = new FCSSyncRunnerPool(rule, this);
                runnerPool.startAll();
                _RunnerPoolHash.put(ruleName, runnerPool);
            }
            return runnerPool.isRuleProcessed(rule);
        } else {
            // This may create the flow runner, and throws a RuntimeException once the cap is
            // reached.
            FCSSyncRunner runner = getRunner4Rule(rule);
            return runner.isRuleStillProcessed(rule);
        }
    }
    
    public synchronized FCSSyncRunner getRunner4Rule(IFCSSyncRule rule) throws MatrixException {
        // Passing no bus makes a pool choose by load without recording any binding.
        return getRunner4Rule(rule, null);
    }
    
    public synchronized void notifyBusRemove(BUS2Sync sync)
    {
        IFCSSyncRule rule = sync.getRule();
        if(rule.getConcurrency() > 0) {
            // Expects the pool for this rule name to exist already, created by an earlier lookup
            // or dispatch.
            FCSSyncRunnerPool  runnerPool = _RunnerPoolHash.get(rule.getRuleName());
            runnerPool.removeBusRunner(sync);
        }
    }
    
    /**
     * Lookup only: nothing is created, and the result is null for a flow with no runner.
     */
    public synchronized FCSSyncRunner getRunner(IFCSSyncRule rule) {
        FCSSyncFlow flow = rule.getFlow();
        return _fluxRunnerHash.get(flow);
    }

    public synchronized FCSSyncRunner getRunner4Rule(IFCSSyncRule rule, BUS2Sync bus2Sync) throws MatrixException {
        
        if(rule.getConcurrency() > 0) {
            //
            //Rule Concurrency is set.
            //
            
            String ruleName = rule.getRuleName();
            FCSSyncRunnerPool runnerPool = _RunnerPoolHash.get(ruleName);
            if(null == runnerPool) {
                runnerPool = new FCSSyncRunnerPool(rule, this);
                runnerPool.startAll();
                _RunnerPoolHash.put(ruleName, runnerPool);
            }
            return runnerPool.getLazyRunner(bus2Sync);
        } else {
        
            FCSSyncFlow flow = rule.getFlow();
            FCSSyncRunner runner = _fluxRunnerHash.get(flow);
            if (null != runner) {
                return runner;
            } else {
                // With maxThreads 4 and four flows already mapped, a fifth distinct flow throws,
                // while the four existing flows keep being returned.
                if (_fluxRunnerHash.size() >= _maxThreads) {
                    throw new RuntimeException("More than " + _maxThreads + " needed");
                } else {
                    runner = new FCSSyncRunner(this, rule.getFlow());
                    // The runner is registered with the control's task pool before it is recorded
                    // in the map.
                    _syncControl.addToTaskPool(runner);
                    // A non-null result would mean the flow was already mapped, which the lookup
                    // above excluded under the same lock.
                    if (_fluxRunnerHash.put(flow, runner) != null) {
                        throw new RuntimeException("Internal error");
                    }
                    return runner;
                }
            }
        }
    }

    public synchronized void dispatchFlagBus(IFCSSyncRule rule, BUS2Sync sync) {
        // Need to find the runner corresponding to the flow ...
        if(rule.getConcurrency() > 0) {
            //
            //Rule Concurrency is set.
            //
            
            String ruleName = rule.getRuleName();
            FCSSyncRunnerPool runnerPool = _RunnerPoolHash.get(ruleName);
            if(null == runnerPool) {
                runnerPool = new FCSSyncRunnerPool(rule, this);
                runnerPool.startAll();
                _RunnerPoolHash.put(ruleName, runnerPool);
            }
            
            // A pool gives the bus to every one of its runners, whereas the flow path gives it to
            // a single runner.
            runnerPool.dispatchFlagBus(sync);
        }
        else {
            FCSSyncFlow flow = rule.getFlow();
            FCSSyncRunner runner = _fluxRunnerHash.get(flow);
            if (null != runner) {
                runner.addBus2Sync(sync);
            } else {
                if (_fluxRunnerHash.size() >= _maxThreads) {
                    throw new RuntimeException("More than " + _maxThreads + " needed");
                } else {
                    runner = new FCSSyncRunner(this, rule.getFlow());
                    _syncControl.addToTaskPool(runner);
                    if (_fluxRunnerHash.put(flow, runner) != null) {
                        throw new RuntimeException("Internal error");
                    }
                    runner.addBus2Sync(sync);
                }
            }
        }
    }

    /**
     * Not synchronized; the field is final, so reading it needs no lock.
     */
    public FCSSyncControl getFCSSyncControl() {
        return _syncControl;
    }   
}
