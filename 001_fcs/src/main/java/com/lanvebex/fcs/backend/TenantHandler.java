/*
 * Runs tenant-wide file operations by sending tickets. Copy and delete walk every store's
 * locations and send one ticket per location that uses the "file" protocol, all under one probe;
 * moveTenant sends a single move ticket to the given location. The probe is ended as OK only when
 * the whole walk finishes without an exception, and any failure reaches the caller after the probe
 * records it.
 */
package com.lanvebex.fcs.backend;

import com.matrixone.fcs.common.CopyTenantFilesData;
import com.matrixone.fcs.common.CopyTenantFilesResponse;
import com.matrixone.fcs.common.DeleteTenantFilesData;
import com.matrixone.fcs.common.DeleteTenantFilesResponse;
import com.matrixone.fcs.common.EmptyResponse;
import com.matrixone.fcs.common.JobReceipt;
import com.matrixone.fcs.common.JobTicket;
import com.matrixone.fcs.common.MoveTenantData;

import java.util.List;

public class TenantHandler {

	/**
	 * The copy flag is ignored; this overload behaves exactly like the three-argument one.
	 */
	@Deprecated
	public static String copyTenantFile(FcsAbstraction r, String tenant, String newtenant,boolean copy) throws Exception
	{
		return copyTenantFile(r,tenant,newtenant);
	}

	public static String copyTenantFile(FcsAbstraction r, String tenant, String newtenant) throws Exception
	{
        FcsCommonFunctions.setUpAuth(r);

		ProbeBackend probe = new ProbeBackend(r, "copyTenantFile");
		boolean sent = false;

		try {

			// Only the empty string is mapped to "tenant_global"; a null tenant is passed on as
			// null.
			if("".equals(tenant)) {
				tenant = "tenant_global";
			}

			List<Store> allstores = r.listStores();

			for (Store store : allstores)
			{
				List<LocationDef> locations = LocationFunctions.listLocation(r, store.getName());

				for(LocationDef location : locations)
				{
					// Locations with any other protocol are skipped.
					if(location.getProtocol().equals("file"))
					{
						copyTenantLocationFile(r, location, tenant, newtenant, probe);
					}
				}
			}

			sent = true;
		}
		finally {
			probe.end(sent);
		}

		// Returns newtenant as passed in.
		return newtenant;
	}

	private static String copyTenantLocationFile(FcsAbstraction r, LocationDef location, String tenant, String newtenant, ProbeBackend probe)
		throws Exception
	{
		JobTicket ticket= FcsCommonFunctions.createTicketForThick(r,"copytenantfile", location);
		// The request carries the location and store names, an empty string, the location path,
		// and the source and target tenants; only the first response is read.
		ticket.addRequest(new CopyTenantFilesData(location.getName(),location.getStorename(),"",location.getPath(),tenant,newtenant));

		List<CopyTenantFilesResponse> result = FcsCommonFunctions.sendActionTicket(ticket,probe,CopyTenantFilesResponse::new);
		CopyTenantFilesResponse response=result.get(0);

		return response.getToTenantUid();
	}

	public static String deleteTenantFile(FcsAbstraction r, String tenant) throws Exception 
    {
        FcsCommonFunctions.setUpAuth(r);

		ProbeBackend probe=new ProbeBackend(r,"deleteTenantFile");
		boolean sent=false;
        
		try {
			if("".equals(tenant)) {
				tenant = "tenant_global";
			}
    		
    	    List<Store> allstores = r.listStores();
    	    
    	    for (Store store : allstores)
            {
            	List<LocationDef> locations = LocationFunctions.listLocation(r, store.getName());
            	
            	for(LocationDef location : locations)
        	    {
	                if(location.getProtocol().equals("file"))
	                {   
	                    deleteTenantLocationFile(r,location,tenant,probe);
	                }    
        	    }
            }
    	    
    	    sent=true;
 		}    
        finally
        {
             probe.end(sent);
        }
		// Returns the tenant actually used, so "" comes back as "tenant_global".
		return tenant;
	}
	private static String deleteTenantLocationFile(FcsAbstraction r, LocationDef location, String tenant, ProbeBackend probe) throws Exception 
    {
        JobTicket ticket = FcsCommonFunctions.createTicketForThick(r,"deletetenantfile", location);
        ticket.addRequest(new DeleteTenantFilesData(location.getName(),location.getStorename(),"",location.getPath(),tenant));

        List<DeleteTenantFilesResponse> result = FcsCommonFunctions.sendActionTicket(ticket,probe,DeleteTenantFilesResponse::new);
        DeleteTenantFilesResponse response = result.get(0);

        return response.getTenantUid();
    }
	
	/**
	 * Unlike copy and delete, this does not call setUpAuth, and it targets only loc.
	 */
	public static void moveTenant(FcsAbstraction r, String fromTenant,String toTenant,String fromUid,String toUid,LocationDef loc) throws Exception 
    {
        ProbeBackend probe=new ProbeBackend(r,"moveTenant");
        boolean sent=false;
        try {
            JobTicket ticket = FcsCommonFunctions.createTicketForThick(r,"move_tenant", loc);
            ticket.addRequest(new MoveTenantData(loc.getName(),loc.getStorename(),fromTenant,toTenant,fromUid,toUid));
            
            JobReceipt result=new JobReceipt(FcsCommonFunctions.sendActionTicketSimple(ticket, probe),EmptyResponse::new); 
            sent=true;
        }
        finally
        {
            probe.end(sent);
        }
    }
}
