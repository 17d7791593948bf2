/*
 * Builds sync rules for VPLM objects. It groups business objects by their store, source and
 * destination flow. For each flow it creates a runner, schedules it on the pool and wraps the
 * flow's objects in a VPLMUpdateRule that owns that runner. The inner rule hands its objects out
 * in pages, using an integer index that is passed back and forth as the control object. Its
 * NOPTrigger always reports ready.
 */
package com.lanvebex.fcs.syncserver.rule;

import com.lanvebex.fcs.syncserver.FCSSyncControl;
import com.lanvebex.fcs.syncserver.FCSSyncRunner;
import com.lanvebex.fcs.syncserver.filemdaccess.BUS2Sync;
import com.lanvebex.fcs.syncserver.log.FCSSyncLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import matrix.db.BusinessObjectProxy;
import matrix.db.Context;
import matrix.util.MatrixException;

public class VPLMUpdateRulesGenerator extends FCSMetaRule {

	public VPLMUpdateRulesGenerator(String name, SyncTrigger trigger)
	{
		super(name,trigger);
	}
	
    @Override
    public Vector<FCSSyncRule> getRules(Context ctx, FCSSyncControl syncControl) 
    {
    	try
    	{
    		// bops, sources and dests are parallel lists: entry j of each describes one object,
    		// its source and its destinations.
    		ArrayList<BusinessObjectProxy> bops = new ArrayList<BusinessObjectProxy>();
    		ArrayList<String> sources = new ArrayList<String>();
    		ArrayList<ArrayList<String>> dests = new ArrayList<ArrayList<String>>();
    		HashMap<FCSSyncFlow, ArrayList<BusinessObjectProxy>> flows = new HashMap<FCSSyncFlow, ArrayList<BusinessObjectProxy>>();

    		// Group the objects by sync flow (store, source, destination)
    		for ( int j=0 ; j<bops.size() ; j++ )
    		{
    			BusinessObjectProxy bop = bops.get(j);
    			String source = sources.get(j);
    			// An object with several destinations goes into several flow lists; an object with
    			// destinations d1 and d2 appears under both (store, source, d1) and (store,
    			// source, d2).
    			for ( String dest : dests.get(j) )
    			{
    				FCSSyncFlow flow = new FCSSyncFlow(bop.getStore(), source, dest);
    				ArrayList<BusinessObjectProxy> ls = flows.get(flow);
    				if ( ls == null )
    				{
    					ls = new ArrayList<BusinessObjectProxy>();
    					flows.put(flow, ls);
    				}
    				ls.add(bop);
    			}
    		}

    		Vector<FCSSyncRule> ret = new Vector<FCSSyncRule>();

    		for ( Map.Entry<FCSSyncFlow, ArrayList<BusinessObjectProxy>> entry : flows.entrySet() )
    		{
    			FCSSyncRunner runner = new FCSSyncRunner(entry.getKey(), syncControl);
    			runner.doStop();

    			VPLMUpdateRule r = new VPLMUpdateRule("VPLMUpdateRule", entry.getKey(), entry.getValue(), runner);

    			pool.invokeLater(runner);
    			ret.add(r);
    		}
    		return ret;
    	}
    	catch (Exception e)
    	{
    		FCSSyncLogger.log(e);
    	}
    	
    	// Any exception while building the rules is logged, and an empty vector is returned
    	// instead of the partly filled one.
    	return new Vector<FCSSyncRule>(0);
    }    

    @Override
    public String toLogString() 
    { 
    	return this.getClass().getSimpleName(); 
    }

    static class VPLMUpdateRule extends FCSSyncRule {
    	ArrayList<BusinessObjectProxy> bops = new ArrayList<BusinessObjectProxy>();	
    	public VPLMUpdateRule(String name, FCSSyncFlow flow, ArrayList<BusinessObjectProxy> bops, FCSSyncRunner runner) {
    		super(name, flow._store, flow._source, flow._dest, new NOPTrigger() );
    		this.bops = bops;
    		ArrayList<FCSSyncRunner> list = new ArrayList<FCSSyncRunner>(1); 
    		list.add(runner);
    		super.setRunner(list);
    	}

    	/**
    	 * The control object is the index of the next object to return.
    	 */
    	@Override
    	public Object getBUS2Sync(Context ctx,
				Object control, short nb, ArrayList<BUS2Sync> ret)
				throws MatrixException {
		// Index held as an int, so lists of any size can be paged through.
		int cptr = 0;
		if ( null != control )
			cptr = (Integer)control;
		int start = cptr;
		
		// With 5 objects and nb 2, a null control adds indexes 0 and 1 and returns 2. Passing 2
		// adds 2 and 3 and returns 4, and passing 4 adds 4 and returns 5. A control of 5 adds
		// nothing, which marks the end.
		for (; cptr < bops.size() && cptr < (nb + start) ; cptr++)
			ret.add( new BUS2Sync( bops.get(cptr), this));

		control = new Integer(cptr);
		
		return control;
    	}

    }
    static class NOPTrigger extends SyncTrigger
	{

		@Override
		public String getTrigger()
		{
			return null;
		}

		@Override
		public boolean isReadyToRun(Context ctx) throws MatrixException {
	    	return true;
	    }
	 	
	}
}
