/*
 * Holds one store's source-to-destination synchronisation route as public fields; syncSize stays 0
 * until a caller sets it.
 */
package com.lanvebex.fcs.syncserver;

public class SyncView { 
  public String store;
  public String source;
  public String dest;
  public long syncSize;
  /**
   * Construct a synchronisation view
   * @param storeName
   * @param sourceLocation
   * @param targetLocation
   */
public SyncView(String storeName, String sourceLocation, String targetLocation) {
	store=storeName;
	source=sourceLocation;
	dest=targetLocation;
}
/**
 * Rejects the view when any of the three names is null or empty; names made only of whitespace
 * pass.
 */
public void Check() {
	if((store==null)||(store.length()==0)||
       (source==null)||(source.length()==0)||
       (dest==null)||(dest.length()==0)) {
		throw new IllegalArgumentException("Invalid SyncRule");
	}	
}
}
