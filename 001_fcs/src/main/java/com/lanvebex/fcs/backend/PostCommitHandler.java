/*
 * Collects file deletions per store location during a transaction and sends them as delete
 * tickets, together with queued Runnable jobs, once the transaction commits. The fcsRemoveFile
 * overloads batch DeleteData by location. prepare runs the delete trigger on each batch and turns
 * the allowed files into ThreadedTicketSender tasks. commit runs the jobs, then the senders,
 * either on the shared static pool or on the caller's thread. The call order is fcsRemoveFile any
 * number of times, then prepare, then commit; each step clears the state it consumed, and instance
 * state is kept in plain HashMap and ArrayList with no locking.
 */
package com.lanvebex.fcs.backend;

import com.lanvebex.fcs.backend.model.PhysicalFile;
import com.matrixone.fcs.common.DeleteData;
import com.matrixone.fcs.common.FcsResources;
import com.matrixone.fcs.common.JobTicket;
import com.matrixone.fcs.common.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class PostCommitHandler
{
    /**
     * Shared by every handler and set up by the static block: 10 threads with an unbounded queue,
     * so work waits in the queue instead of being rejected. Threads are daemons and exit after
     * 1000 ms idle, because core threads are allowed to time out.
     */
    static ThreadPoolExecutor     _threadPool=null;
    
    /**
     * Set by the last prepare call and read by commit; if prepare was never called, commit uses
     * the pool.
     */
    private boolean asyncDelete = true;
    /**
     * Once setPurgeDelete is called, every DeleteData built by the field-based fcsRemoveFile
     * overloads gets purge=true; a DeleteData passed in directly is left as it is.
     */
    private boolean purgeDelete = false;
    
	private HashMap<LocationIdentifier, LocationDef>    locations;
	/**
	 * Keyed by the same location/store pair as locations; fcsRemoveFile fills both maps together
	 * and prepare reads and then clears them.
	 */
	private HashMap<LocationIdentifier, ArrayList<DeleteData>>	_batchList          = new HashMap<LocationIdentifier, ArrayList<DeleteData>>();
	/**
	 * Senders built by prepare, waiting for commit.
	 */
	private ArrayList<ThreadedTicketSender >        _ticketDeleteList;
	private List<Runnable>                          _postCommitJobs;

	
	static {
		_threadPool=new ThreadPoolExecutor(10,10,1000,TimeUnit.MILLISECONDS,new LinkedBlockingQueue(),new ThreadPoolExecutor.AbortPolicy());
		_threadPool.allowCoreThreadTimeOut(true);
		_threadPool.setThreadFactory(new ThreadFactory() {
			  private final AtomicInteger threadNumber = new AtomicInteger(1);
			  
			  public Thread newThread(Runnable r) {
			     Thread t = new Thread(r);
			     t.setDaemon(true);
			     t.setName("PostCommitThread-"+threadNumber.getAndIncrement());
			     return t;
			   }
			 });
	}

    public PostCommitHandler()
    {

        locations           = new HashMap<LocationIdentifier, LocationDef>();
        _ticketDeleteList   = new ArrayList<ThreadedTicketSender>();
        _postCommitJobs     = new ArrayList<Runnable>();
    }

    /**
     * Sends one delete ticket for one location's files. run never throws: errors are logged and
     * kept in failure, so only a caller running it synchronously, like fcsRemoveOrphan, can see
     * them.
     */
    private static final class ThreadedTicketSender implements Runnable
    {   
        private LocationDef loc;
        private final List<DeleteData> delData;
        private FcsAbstraction _abs;
        private boolean orphanremove;
        private Exception failure;

        public ThreadedTicketSender(FcsAbstraction abs,List<DeleteData> delData,LocationDef loc) throws Exception
        {
            this.loc=loc;
            this.delData=delData;
            if(abs!=null) {
            	// The sender works on its own frame context obtained from abs, which run closes;
            	// _abs stays null when abs is null.
            	this._abs=abs.getFrameContext("FCSDelete");
            }
            this.orphanremove=false;
        }
        
        public ThreadedTicketSender(FcsAbstraction abs,List<DeleteData> delData,LocationDef loc,boolean orphanremove) throws Exception
        {
            this(abs,delData,loc);
            this.orphanremove=orphanremove;
        }
        
        public void run()
        {               
            ProbeBackend probe=new ProbeBackend(_abs,"FCSDelete");
            boolean sent=false;
            try
            {
                JobTicket t=null;
                try
                {
                	List<String> filesToDelete=new ArrayList<String>();
                	for(DeleteData delDat:delData) {
                		filesToDelete.add(delDat.getHashName());
                	}

                	// Outside orphan removal, the batch is refused when checkHashname still finds
                	// a physical file for any hash name. The exception names the first match, and
                	// no ticket is sent.
                	if(!orphanremove) {
                        List<PhysicalFile> physiList = _abs.checkHashname(loc.getName(), loc.getStorename(), filesToDelete,false);
                        if (physiList.size() > 0) {
                            String hashname = physiList.get(0).hashname;
                            throw new Exception("Hashname " + hashname + " on store " + loc.getStorename() + " location " + loc.getName() + " still exist " + physiList.get(0).logical.toLightString());

                        }

                	}
                    t = FcsCommonFunctions.createTicketForThick(_abs,"delete", loc);
                    
                    for(DeleteData delDat:delData) {

                		// Force is set for orphan removal and for the DSCloudID tenant; otherwise
                		// each DeleteData keeps the force flag it was built with.
                		if(orphanremove || (_abs.getTenant()!=null && _abs.getTenant().equals("DSCloudID"))) {
                    		delDat.setForce();
                    	}
                        t.addRequest(delDat);
                    }
                }
                finally {
                    _abs.close(); // even above fails, release store, transaction, ...
                }
                // The ticket is sent after _abs is closed, using only the ticket and the probe.
                probe.setNbFile(delData.size());
                FcsCommonFunctions.sendActionTicket(t,probe,null);
                sent=true;
            } catch (Exception ex)
            {
                Logger.log(ex);
                failure = ex;
            }
            finally {
                // The probe is ended as failed whenever a step before sent=true threw.
                probe.end(sent);
            }

        }
    }

    /**
     * For each batch, callDeleteTrigger returns the hash names that may be removed. For example,
     * batch [a, b, c] with [a, c] allowed gives a sender for a and c only, while all three are
     * logged as deleted. Senders are only queued here; nothing is sent until commit.
     */
    public void prepare(FcsAbstraction r,boolean asyncDelete) throws Exception
    {
    	this.asyncDelete=asyncDelete;
        
        for(Map.Entry<LocationIdentifier,ArrayList<DeleteData> >entry:_batchList.entrySet()) {
            LocationDef loc=locations.get(entry.getKey());
            List<String> hashList=new ArrayList<String>();
            Map<String,DeleteData> dataMap=new HashMap<String,DeleteData>();
        	List<DeleteData>allowedRem=new ArrayList<DeleteData>();

        	for(DeleteData delData:entry.getValue()) {
        		// A hash name that appears twice in one batch maps to its last DeleteData.
        		dataMap.put(delData.getHashName(), delData);
        		hashList.add(delData.getHashName());
        	}
            
        	if(hashList.size()>0) {
                List<String> allowed=r.callDeleteTrigger(hashList, loc);
                for(String s:allowed) {
                	allowedRem.add(dataMap.get(s));
                }
                for(DeleteData delData:entry.getValue()) {
                    Logger.logFileDelete(null,r.getUser(), delData, true);
                }

                _ticketDeleteList.add(new ThreadedTicketSender(r,allowedRem, loc));
            }
        }
        
        // Clearing both maps lets the handler collect a new set of deletions after prepare.
        _batchList.clear();
        locations.clear();
    }
    public void fcsRemoveFile(FcsAbstraction r,String store,String location,String hashname) throws Exception
    {
        this.fcsRemoveFile(r, store, location, hashname,null,null,null,false);
    }
    public void fcsRemoveFile(FcsAbstraction r,String store,String location,String hashname,Long size,Long timestamp,String checksum) throws Exception
    {
        this.fcsRemoveFile(r, store, location, hashname,size,timestamp,checksum,false);
    }
    public void fcsRemoveFile(FcsAbstraction r,String store,String location,String hashname,Long size,Long timestamp,String checksum,boolean force) throws Exception
    {
        this.fcsRemoveFile(r, store, location, hashname,size,timestamp,checksum,force,false);
    }
    public void fcsRemoveFile(FcsAbstraction r,String store,String location,String hashname,Long size,Long timestamp,String checksum,boolean force,boolean purge) throws Exception
    {
        // purgeDelete is ORed with the purge argument here, the only place the field is read.
        this.fcsRemoveFile(r,new DeleteData(hashname,location,store,size,timestamp,checksum,force,purgeDelete || purge));
    }
	public void fcsRemoveFile(FcsAbstraction r,DeleteData delData) throws Exception
	{
        // A DeleteData whose hash name FcsResources.isNull reports as null is ignored.
        if (FcsResources.isNull(delData.getHashName())) {
        	return; // no file, done.
        }
        
        LocationIdentifier key=new LocationIdentifier(delData.getLocationName(),delData.getStoreName());
        ArrayList<DeleteData> ids = _batchList.get(key);
        if(ids==null) {
            ids=new ArrayList<DeleteData>();
            _batchList.put(key, ids);
            // The LocationDef is looked up once, on the first file for a location/store pair, and
            // prepare reuses it.
            locations.put(key,r.getLocationDef(delData.getLocationName(),delData.getStoreName()));
        }
        // Duplicates, as judged by DeleteData.equals, are stored only once.
        if(!ids.contains(delData)) {
            ids.add(delData);
        }
	}

    // Removes the given files synchronously, forcing the deletion; a failure is thrown.
    protected static void fcsRemoveOrphan(FcsAbstraction r,LocationDef loc,List<DeleteData> files) throws Exception
    {
        ThreadedTicketSender sender = new ThreadedTicketSender(r,files, loc ,true);
        // Runs on the calling thread, not the pool, so failure is already set when run returns and
        // can be rethrown.
        sender.run();
        if (sender.failure != null) throw sender.failure;
    }
    
    /**
     * Add a job to be executed once the transaction is committed.
     *
     * @param job Job to execute when transaction is closed
     */
    public void addPostCommitJob(Runnable job)
    {
        _postCommitJobs.add(job);
    }

    /**
     * Commit this transaction.
     */
    public void commit()
    {
        // Execute all post-commit jobs
        for (Runnable job : _postCommitJobs)
        {
            // In async mode, jobs and delete senders share the pool, so a job may not finish
            // before the deletes start. In sync mode everything runs in list order, jobs first.
            if (asyncDelete)
			{
                _threadPool.execute(job);
            }
            else
            {
                job.run();
            }
        }
        // Clearing after dispatch means a second commit with no new work does nothing.
        _postCommitJobs.clear();

        // Send all deletion actions
        for (ThreadedTicketSender deleteAction : _ticketDeleteList)
		{
            if (asyncDelete)
			{
                _threadPool.execute(deleteAction);
            }
            else
            {
                deleteAction.run();
            }
        }
        _ticketDeleteList.clear();
    }
    
    /**
     * This is a one-way switch; nothing turns purge off again.
     */
    public void setPurgeDelete() {
    	this.purgeDelete = true;
    }

}
