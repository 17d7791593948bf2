/*
 * Contract for components that predict which file copies should be synchronised, grouped by flow,
 * and that name themselves in logs.
 */
package com.lanvebex.fcs.syncserver.rule;

import com.lanvebex.fcs.syncserver.FCSSyncControl;
import com.lanvebex.fcs.syncserver.log.IFCSSyncLoggable;

import java.util.ArrayList;
import java.util.Map;

import matrix.db.BusinessObjectProxy;
import matrix.db.Context;

/*
 * Interface for predictive fetcher
 */
public interface   IFCSPredictiveFetcher extends IFCSSyncLoggable {
	  /**
	   * One file copy to move: its proxy plus the store, source and destination location names.
	   */
	  public static class ElementToSync {				
			public BusinessObjectProxy bop;
			public String store;
			public String source;
			public String dest;
		}
     public Map<FCSSyncFlow,ArrayList<BusinessObjectProxy>> getPredictions(Context theCtx,FCSSyncControl theControl);
     
}
