/*
 * A Probe that tags a backend action with its verb, tenant ("global" when FcsResources.isNull
 * finds none) and user. It reuses the inherited net and disk size and wait fields for replication
 * size, replication count, replication time and FCS time, under the labels returned below.
 */
package com.lanvebex.fcs.backend;

import com.matrixone.fcs.common.FcsResources;
import com.matrixone.fcs.fcs.probe.Probe;

public class ProbeBackend extends Probe
{
    public ProbeBackend(FcsAbstraction r,String verb)
    {
        super();
        setVerb(verb);
        String tenant = r.getTenant();
        if(FcsResources.isNull(tenant)) {
            tenant="global";
        }
        setTenant(tenant);
        setUser(r.getUser());
    }
    public void setReplicationSize(long size) 
    {
        netSize=size;
    }
    public void setReplicationCount(long count)
    {
        diskSize=count;
    }
    public void replicationStart() 
    {
        netWait = System.nanoTime();       
    }
    public void replicationEnd()
    {       
        // Turns the start timestamp stored by replicationStart into elapsed nanoseconds, so the
        // two must be called once each, in that order.
        netWait = System.nanoTime()-netWait;
    }

    public void fcsStart() 
    {
        diskWait = System.nanoTime()-diskWait;       
    }
    public void fcsEnd()
    {       
        diskWait = System.nanoTime()-diskWait;
    }
    
    @Override
    public String getNetSizeLabel()
    {
        return "ReplicationSize";
    }

    @Override
    public String getNetWaitLabel()
    {
        return "ReplicationWait";
    }

    @Override
    public String getDiskSizeLabel()
    {
        return "ReplicationCount";
    }

    @Override
    public String getDiskWaitLabel()
    {
        return "FcsWait";
    }
    
    public void end(boolean status)
    {
        super.end(status?Probe.Status.S_OK:Probe.Status.E_FAIL);
    }

}
