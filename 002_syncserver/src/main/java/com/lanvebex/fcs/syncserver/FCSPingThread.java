/*
 * Runs a single background thread that repeatedly pings the FCS endpoints recorded in its
 * FCSPingStates table and writes each result back there. It also offers the static doPing, which
 * both this loop and the first-time checks in FCSPingStates use. startPing and stopPing are
 * synchronized and manage one static instance. stopPing sets the stop flag and drops the instance,
 * so a later startPing builds a fresh thread with a new, empty status table. Each pass sleeps,
 * copies the status values, pings every entry and stores the outcome.
 */
package com.lanvebex.fcs.syncserver;

import com.lanvebex.fcs.syncserver.log.FCSSyncLogger;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;

// Singleton, managed through the static startPing/stopPing/getFCSPingStates methods
class FCSPingThread extends Thread {
    /**
     * Milliseconds between ping passes, so 10000 means one pass every 10 seconds.
     */
    private static int _pingRate = 10000;
    /**
     * Volatile so that a doStop call from another thread is seen by the run loop.
     */
    private volatile boolean _stop = false;
    public static String fcsPing = "/servlet/fcs/ping";
    public static String fcsPingShort = "/ping";

    /**
     * Created eagerly at class load, so getFCSPingStates works even before startPing is called.
     */
    private static FCSPingThread _theFCSPingThread = new FCSPingThread();

    private FCSPingStates _FCSPingStates;

    private FCSPingThread ()
    {
        super("FCSPingThread");
        _FCSPingStates = new FCSPingStates();
    }

    public static synchronized void startPing ()
    {
        // Only null after stopPing; otherwise the eagerly built instance is the one started, and
        // Thread.start throws IllegalThreadStateException if it was already started.
        if (null == _theFCSPingThread) 
        {
            _theFCSPingThread = new FCSPingThread();
        }
        _theFCSPingThread.start();
    }

    public static synchronized void stopPing () throws IllegalStateException
    {
        if (null == _theFCSPingThread) throw new IllegalStateException("PingThread not started");
        // Once the reference is cleared, getFCSPingStates throws until the next startPing.
        _theFCSPingThread.doStop();
        _theFCSPingThread = null;
    }

    public static IFCSPingStates getFCSPingStates () throws IllegalStateException {
        if (null == _theFCSPingThread) throw new IllegalStateException("PingThread not started");
        return _theFCSPingThread.getIFCSPingStates();
    }

    public IFCSPingStates getIFCSPingStates()
    {
        return _FCSPingStates;
    }

    // The thread exits at the next loop boundary, once the current sleep is over
    public void doStop() {
        _stop = true;
    }
    
    public static boolean doPing (URL url, boolean isStore) throws MalformedURLException {
        // A missing URL counts as down.
        if (null == url) return false;

        String baseUrl = url.toString();
        String pingStr;
        if (baseUrl.endsWith("/servlet/fcs") || baseUrl.endsWith("/servlet/fcs/")) {
            // short version ...
            pingStr = baseUrl + fcsPingShort;
        } else {
            pingStr = baseUrl + fcsPing;
        }
        // This is outside the try block, so a MalformedURLException reaches the caller.
        URL pingURL = new URL (pingStr);
        HttpURLConnection connection = null;

        int rc = 0;
        boolean alive = false;

        try {
            //Connecting to the url
            connection = (HttpURLConnection) pingURL.openConnection();
            connection.setRequestMethod("GET");
            connection.setDoOutput(false);
            // Opening the connection happens here, so an unreachable host or an I/O error lands in
            // the catch and yields false.
            rc = connection.getResponseCode();
            // Any 200 or 404 reply proves the server answers, so it counts as up. A 500 counts as
            // up only for stores, and every other code counts as down.
            switch (rc) {
                case 200: alive = true;
                break;
                case 404:
                    alive = true;
                break;
                case 500:
                    alive = isStore; // If it is a store, it's almost OK
                break;
                default:
                    alive = false;
            }
        } catch (Exception e) { 
            return false;
        }

        // The response stream is closed and the connection released; errors such as those on 404
        // or 500 are ignored.
        try { connection.getInputStream().close(); } catch (Exception ignore) {}
        connection.disconnect();

        return alive;
    }

    public void run() {
        while(true) {
            try {
            
                // The flag is checked before and after the sleep, so a stop requested during the
                // sleep ends the loop without another pass.
                if (!_stop) sleep(_pingRate); 
                if (_stop) break;
                Collection<fcsStatus> myCollection = _FCSPingStates.getStatusCollection();
                // To avoid the ConcurrentModification exception, 
                // I must do the following iteration on a copy of the values
                Object [] collArray = myCollection.toArray();
                // The stop flag is also checked between pings, so a long pass can be cut short.
                for (int i=0,len=collArray.length; i<len && !_stop; i++) {
                    fcsStatus st = (fcsStatus) collArray[i];

                    if (null != st) {
                        boolean res = false;
                        // These are the store entries that IsStoreUP recorded without a URL.
                        if (st.isStore && st.fcsURL == null) {
                            res = true; // MCS hosted FCS -> skip ping
                        } else {
                            try {
                                res = doPing (st.fcsURL, st.isStore);
                            } catch (MalformedURLException mue) {
                                res = false;
                            }
                        }
                        // The result goes back into the shared table that IsStoreUP and
                        // IsLocationUP read.
                        _FCSPingStates.setLocationStatus(st.location, res);
                    }
                }
            } catch (InterruptedException ignore) { break;}
        }
        FCSSyncLogger.log(4, "FCS Ping thread stops");
    }
}
