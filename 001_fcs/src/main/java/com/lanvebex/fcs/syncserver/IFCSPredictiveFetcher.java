package com.lanvebex.fcs.syncserver;

import com.lanvebex.fcs.backend.model.LogicalFile;

import java.util.ArrayList;
import java.util.Map;

public interface IFCSPredictiveFetcher extends IFCSSyncLoggable {

	/**
	 * Plain holder of one file and the store, source and destination to sync it with.
	 */
	public class ElementToSync {
		public LogicalFile lf;
		public String store;
		public String source;
		public String dest;
	}
	
	/**
	 * Business type for this fetcher
	 */
	public String getBusType();
	
	/**
	 * This function gathers predictions
	 */
	public Map<FCSSyncFlow,ArrayList<LogicalFile>> getPredictions(FcsSyncServerAbstraction backend);
	
	/**
	 * This function returns properties needed for current import
	 * @return Map<String,String>
	 * 
	 */
	public Map<String, String> getImportProperties();
}
