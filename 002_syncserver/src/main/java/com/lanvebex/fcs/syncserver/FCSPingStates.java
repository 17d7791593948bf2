package com.lanvebex.fcs.syncserver;

import com.lanvebex.fcs.syncserver.filemdaccess.LocationDataService;
import com.lanvebex.fcs.syncserver.log.FCSSyncLogger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Hashtable;

import matrix.db.Context;
import matrix.util.MatrixException;

// Singleton implementing the API to query the ping thread results.
// The singleton is to be obtained from the PingThread class attributes

class FCSPingStates implements IFCSPingStates {
    /**
     * Keyed by store name and by location name in one table, so a store and a location with the
     * same name share one entry.
     */
    private Hashtable<String,fcsStatus> _fcsStatusHash;
    
    FCSPingStates () {
        super();
        _fcsStatusHash = new Hashtable<String,fcsStatus> (20);
    }
    
    /**
     * The first call for a store pings in the caller's thread and registers the store; later calls
     * only read the background result.
     */
    public boolean IsStoreUP(Context ctx, String store) throws MalformedURLException, MatrixException {
        if (store == null || store.length() == 0) throw new IllegalArgumentException("null/empty location passed");
        fcsStatus status = _fcsStatusHash.get(store);
        if (null == status) {
            // need to compute an URL here ...
            URL url = null;  
            // A failure to resolve the URL is only printed; the store is still registered with a
            // null URL and treated as MCS hosted.
            try {
                url = LocationDataService.getStoreFCSURL(ctx, store);
            } catch (Exception e) {
                e.printStackTrace(System.err);
            }
            status = new fcsStatus(url, store, true);
            _fcsStatusHash.put(store, status); // from now on, a ping is going to be done in background

            if (null == url) {
                // A null URL means the store is running File System Service (MCS),
                // so we say the URL is UP;
                FCSSyncLogger.log(4, "store is MCS hosted no ping");
                status.setStatus(true);
                return true;
            } else {
                // Stores are pinged with isStore true, so an HTTP 500 still counts as up.
                boolean result = FCSPingThread.doPing(url, true);
                status.setStatus(result);
                return result;
            }
        } else {
            return status.isUp();
        }
    }

    /**
     * Unlike stores, a null URL here is not special: doPing returns false and the location is
     * reported down.
     */
    public boolean IsLocationUP(Context ctx, String location, String store) throws MalformedURLException, MatrixException {
        if (location == null || location.length() == 0) throw new IllegalArgumentException("null/empty location passed");
        fcsStatus status = _fcsStatusHash.get(location);
        if (null == status) {
            // need to compute an URL here ...
            URL url =null;
            try {
                url = LocationDataService.getLocationFCSURL(ctx, location, store);
            } catch (Exception e) {
                e.printStackTrace(System.err);
            }
            status = new fcsStatus(url, location, false);
            _fcsStatusHash.put(location, status); // from now on, a ping is going to be done in background

            boolean result = FCSPingThread.doPing(url, false);
            status.setStatus(result);
            return result;
        } else {
            return status.isUp();
        }
    }
        
    /**
     * Only names already registered by IsStoreUP or IsLocationUP are accepted; unknown names
     * throw.
     */
    public void setLocationStatus (String location, boolean status) {
        if (location == null || location.length() == 0) throw new IllegalArgumentException("null/empty location passed");
        fcsStatus stat = _fcsStatusHash.get(location);
        if (null == stat) {
            throw new IllegalArgumentException("No such a location");
        } else {
            stat.setStatus(status);
        }       
    }
    
    /**
     * Returns the live values view, not a copy; iterate over toArray() to avoid
     * ConcurrentModificationException.
     */
    public Collection<fcsStatus> getStatusCollection () {
        return _fcsStatusHash.values();
    }
    
}
