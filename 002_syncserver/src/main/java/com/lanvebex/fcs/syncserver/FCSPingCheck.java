/*
 * Reports whether both ends of a sync flow are reachable. checkFCS returns true only if IsFCSUp
 * accepts both the destination and the source in the flow's store. IsFCSUp builds a ping URL
 * through the FcsAbstraction, pings it with FcsClient, and returns false when either step throws.
 */
package com.lanvebex.fcs.syncserver;

import com.lanvebex.fcs.backend.FcsAbstraction;
import com.matrixone.client.fcs.FcsClient;
import com.matrixone.fcs.common.FcsResources;

public class FCSPingCheck
{
    public static boolean checkFCS(FcsAbstraction fcsAbstraction, FCSSyncFlow inFlow)
    {
        String destName = inFlow.getDest(); //  to be pinged
        String sourceName = inFlow.getSource(); //  to be pinged
        String storeName = inFlow.getStore();
        // ping current FCS destination defined in rule
        if ( IsFCSUp( fcsAbstraction, destName, storeName ) && IsFCSUp( fcsAbstraction, sourceName, storeName )) {
            return true;
        } else {
            return false;
        }
    } // checkFCS

    private static boolean IsFCSUp( FcsAbstraction fcsAbstraction, String fcsName, String storeName )
    {
        String fcsURL = "";

        try {
            fcsURL = fcsAbstraction.getURL("ping", true, null, fcsAbstraction.getLocationDef(fcsName, storeName), null);
        } catch (Exception e) {
            FCSSyncLogger.log(4, "Unable to retrieve " + fcsName + " fcsurl\n" + e);
            return false;
        }
    
        // A URL that FcsResources.isNull flags counts as up without any ping.
        if (FcsResources.isNull(fcsURL)) {
            return true;
        }

        try {
            FcsClient.ping(fcsURL,"");
        } catch (Exception e) {
            FCSSyncLogger.log(4, fcsName + " with url " + fcsURL + " is down !\n" + e);
            return false;
        }
        FCSSyncLogger.log(1, "FCSPingThread ping " + fcsURL + " OK");
        return true;
    } // IsFCSUp
} // class FCSPingCheck
