package com.lanvebex.fcs.syncserver;

import java.net.MalformedURLException;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Read-only view of ping results handed out by FCSPingThread.getFCSPingStates.
 */
public interface IFCSPingStates {
    // Will throw an exception if location passed is null 
    // or empty.
    public boolean IsStoreUP(Context ctx, String store) throws MalformedURLException, MatrixException;
    
    // Will throw an exception if location passed is null 
    // or empty.
    public boolean IsLocationUP(Context ctx, String location, String store)  throws MalformedURLException, MatrixException;
}
