/*
 * Long-running multi-tenant entry point that parses a few numeric and store options, builds a root
 * context, then loops forever reconciling tenants against a map of FCSSyncControl keyed by tenant
 * id. On each pass, every newly listed active tenant gets a control, with a cloud replication rule
 * when a cloud fetcher exists, and controls of inactive or unlisted tenants are stopped and
 * dropped. Each remaining control's feeder then writes its XML status and is resubmitted to a
 * fixed thread pool if it isn't already waiting. The combined status is written to a file under a
 * file lock, and every pass, failed ones included, ends with a sleep of syncdelay seconds.
 */
package com.lanvebex.fcs.syncserver;

import com.lanvebex.fcs.backend.MTKeyHandlerRegister;
import com.lanvebex.fcs.backend.Tenant;
import com.lanvebex.fcs.syncserver.rule.DelaySyncTrigger;
import com.lanvebex.fcs.syncserver.rule.FCSCloudReplicationRule;
import com.matrixone.fcs.common.FcsSecurity;
import com.matrixone.fcs.copy.FcsXMLUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MainCloud {

	public static void main(String[] args) throws Exception{
        boolean bOk = true;
        // Fixed to true with no option to change it, so every control created below has VPLM
        // handling turned off.
        boolean novplm=true;
        int iMaxRetries=5;
        int runnerpertenant=1;
        int poolsize=4;
        // syncdelay is in seconds: it is multiplied by 1000 for sleeps and for the
        // DelaySyncTrigger, and passed unscaled to FCSSyncControl; since the product is int
        // arithmetic, values above 2147483 seconds wrap.
        int syncdelay=60*60*12; //12hours        
        String secretKey = "";
        String creator = "creator";
        String role=null;

        String maxRetries =null;
        String _runnerpertenant=null;
        String authentificationfile=null;
        String _syncdelay=null;
        String _poolsize=null;
        String storeName=null;


        // No help option and no required option here; any unknown token, -h included, fails the
        // parse.
        for (int i = 0; i < args.length && bOk ; i++) {
            
            if (args[i].equals("-maxRetries")) {
                i = i + 1;
                if (i < args.length && args[i].charAt(0) != '-') {
                    maxRetries = args[i];
                } else {
                    bOk = false;
                    System.err.println("missing argument after option -maxRetries");
                }
            }
            else if (args[i].equals("-runnerPerTenant")) {
                i = i + 1;
                if (i < args.length && args[i].charAt(0) != '-') {
                	_runnerpertenant = args[i];
                } else {
                    bOk = false;
                    System.err.println("missing argument after option -runnerPerTenant");
                }
            }
            else if (args[i].equals("-syncdelay")) {
                i = i + 1;
                if (i < args.length && args[i].charAt(0) != '-') {
                	_syncdelay = args[i];
                } else {
                    bOk = false;
                    System.err.println("missing argument after option -syncdelay");
                }
            }
            else if (args[i].equals("-poolsize")) {
                i = i + 1;
                if (i < args.length && args[i].charAt(0) != '-') {
                	_poolsize = args[i];
                } else {
                    bOk = false;
                    System.err.println("missing argument after option -poolSize");
                }
            }
            else if (args[i].equals("-store")) {
                i = i + 1;
                if (i < args.length && args[i].charAt(0) != '-') {
                	storeName = args[i];
                } else {
                    bOk = false;
                    System.err.println("missing argument after option -store");
                }
            }            
            
            else {
                bOk = false;
                System.err.println("unexpected option or argument : " + args[i]);
            }
        }

        // Bad arguments throw without printing usage, unlike Main.
        if (bOk == false) {
            throw new Exception("wrong arguments");
        } 

        if(maxRetries!=null)
        {
            try
            {
                iMaxRetries=Integer.parseInt(maxRetries);
            }
            catch(java.lang.NumberFormatException nfe)
            {
                System.err.println("invalid -maxRetries parameter : "+nfe.getMessage());
            }
        }
        
        if(_runnerpertenant!=null)
        {
            try
            {
            	runnerpertenant=Integer.parseInt(_runnerpertenant);
            }
            catch(java.lang.NumberFormatException nfe)
            {
                System.err.println("invalid -runnerPerTenant parameter : "+nfe.getMessage());
            }
        }

        
        if(_syncdelay!=null)
        {
            try
            {
            	syncdelay=Integer.parseInt(_syncdelay); 
            	
            }
            catch(java.lang.NumberFormatException nfe)
            {
                System.err.println("invalid -syncdelay parameter : "+nfe.getMessage());
            }
        }
        
        if(_poolsize!=null)
        {
            try
            {
            	poolsize=Integer.parseInt(_poolsize); 
            	
            }
            catch(java.lang.NumberFormatException nfe)
            {
                System.err.println("invalid -poolsize parameter : "+nfe.getMessage());
            }
        }
        
        // The secret key is derived only when the ADL_ODT_TMP environment variable is unset;
        // otherwise it stays empty for the root context and every tenant control.
        if(null == System.getenv("ADL_ODT_TMP"))
        {
        	String encryptedpassword = "password";
		secretKey = FcsSecurity.getSecretKey(encryptedpassword);
        }
    	// The root context is used to list tenants each pass and to locate the trace directory
    	// that holds the status and lock files.
    	FcsSyncServerAbstraction rootAbstraction=FCSSyncControl.initContext(creator,null, secretKey, null, role, novplm==false);
    	HashMap<String,FCSSyncControl> syncControls = new HashMap<String,FCSSyncControl>();
    	MTKeyHandlerRegister.register(true);
    	final String filePath = rootAbstraction.getTracePath();
    	DocumentBuilder docbuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();        
        final File fstatus = new File(filePath, "fcssyncserver.status");  	
        LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
        // Fixed pool of poolsize threads with an unbounded queue, so feeders beyond poolsize wait
        // in queue; queue.size() below measures that backlog.
        ThreadPoolExecutor threadExecutor = new ThreadPoolExecutor(poolsize, poolsize, 0, TimeUnit.SECONDS, queue);
        
    	while(true)
    	{
    		try
    		{
    			// Starts as every known tenant id; each id met in this pass is taken out, so what
    			// remains belongs to tenants no longer listed.
    			Set<String> toRemove = new HashSet<String>(syncControls.keySet());
        		FCSSyncLogger.log(1, "Tenant Scanning");
        		List<Tenant> tenants=rootAbstraction.listTenant();
        		// With no tenants the pass sleeps and restarts before the removal loop and the
        		// status write, so controls of vanished tenants keep running until a non-empty
        		// list arrives.
        		if(tenants.isEmpty())
        		{        			
            		FCSSyncLogger.log("No tenant");
        			Thread.sleep(syncdelay*1000);
        			continue;
        		}
        		for(Tenant tenant : tenants)
        		{            		
            		FCSSyncLogger.log(1,"For Tenant "+tenant.name+" id "+tenant.id);
            		// This tenant is skipped before its id leaves toRemove, so a control held
            		// under that id would be stopped by the removal loop.
            		if("DSCloudID".equals(tenant.name)){
            			FCSSyncLogger.log(1,"Ignoring");
            			continue;
            		}
            		toRemove.remove(tenant.id);
        			FCSSyncControl _control = syncControls.get(tenant.id);
        			// An inactive tenant's control is stopped and dropped; an inactive tenant
        			// without a control is just skipped.
        			if(!tenant.active){
        				FCSSyncLogger.log(1,"Tenant is not active");
        				if(_control != null){
        					FCSSyncLogger.log(1,"Stoppping threads");
        					_control.doStop();
        					syncControls.remove(tenant.id);
        				}
        				continue;
        			}
        			// Existing controls are left as they are, so a tenant gets a control once and
        			// keeps it until it goes inactive or is no longer listed.
        			if(_control != null)
        			{
        				FCSSyncLogger.log(1,"Tenant already in known");
        				continue;
        			}
        			FCSSyncLogger.log(1,"Creating FCSSyncControl");
                    _control = new FCSSyncControl(iMaxRetries, syncdelay, !novplm, tenant.name, creator, tenant.name, secretKey, authentificationfile, role,true);
                    DelaySyncTrigger _cloudtrigger = new DelaySyncTrigger(syncdelay*1000);
                    IFCSPredictiveFetcher _cloudFetcher = _control.createContext("eventmonitorchecker").getPredictiveFetcher(FcsSyncServerAbstraction.PredictiveFetcherType.cloud, null);
                    FCSCloudReplicationRule _cloudrule = null;
                    // Without a cloud fetcher no rule is built, and startAll receives null.
                    if(_cloudFetcher!=null)
                    {
                    	_cloudrule = new FCSCloudReplicationRule(tenant.name, _cloudtrigger, _cloudFetcher,  runnerpertenant, storeName);                        
                    }
                    
                    _control.startAll(_cloudrule);                  
                    syncControls.put(tenant.id,_control);
        		}

        		//check that control associated with !tenant are stopped
        		for(String tenant:toRemove)
        		{        			    			
                    FCSSyncControl _control = syncControls.get(tenant);
        			if(_control!=null)
        			{
        				FCSSyncLogger.log(1,"Tenant with id "+tenant+" is no longer detected");
        				FCSSyncLogger.log(1,"Removing it from list");
        				_control.doStop();
        			}
        			syncControls.remove(tenant);       			
        		}
        		
                // Counts feeders submitted to the pool but not yet taken by a thread; non-zero
                // means earlier work is still waiting.
                int notEndedFeederCount = queue.size();
                if (notEndedFeederCount != 0)
                {                	
                	FCSSyncLogger.log(3, "notendedfeedercount : "+notEndedFeederCount);
                }

                Document statusdoc= docbuilder.newDocument();
                Element elementStatus = statusdoc.createElement("FCSSyncServerStatus");
                statusdoc.appendChild(elementStatus);            	

                FcsXMLUtils.setElementValue(elementStatus, "Date", new Date().toString());
                FcsXMLUtils.setElementValue(elementStatus, "timestamp", new Date().getTime());
                FcsXMLUtils.setElementValue(elementStatus, "notendedfeedercount", notEndedFeederCount);
        		for(FCSSyncControl control:syncControls.values())
        		{
        			// The cast throws ClassCastException if getFeeder returns another type; the
        			// catch below then logs it and the pass ends without writing the status file.
        			FCSSyncFeederCloud feeder = ((FCSSyncFeederCloud)control.getFeeder());
        			// Read before the feeder is submitted again, so a finished scan's counts are
        			// written before the next scan resets them.
        			feeder.getXMLStatus(statusdoc, elementStatus);
        			// A feeder is submitted only when its control reports the sync server not
        			// started and the feeder is not already waiting; the queue check covers
        			// waiting feeders only, not one a pool thread is running.
        			if(!control.getSyncServerStarted() && !queue.contains(feeder))
        			{
        				threadExecutor.execute(feeder);
        			}
        		}                
        		// The status file is rewritten while holding an exclusive lock on a separate lock
        		// file, and resources close in reverse order, so the writer is flushed and closed
        		// before the lock is released.
        		final File lockfile =new File(filePath,"fcssyncserver.lock");
        		try( RandomAccessFile file = new RandomAccessFile(lockfile, "rw") ;
        				FileChannel channel = file.getChannel() ;
        				FileLock lock = channel.lock() ;
         		 FileWriter fw = new FileWriter(fstatus);
         		 ) {
                fw.write(FcsXMLUtils.toString(elementStatus, false));
        		}  
        		Thread.sleep(syncdelay*1000);
    		}
    		catch (Exception e)
			{
    			FCSSyncLogger.log(e);
				Thread.sleep(syncdelay*1000);
			}
    		
    	}

	}

}
