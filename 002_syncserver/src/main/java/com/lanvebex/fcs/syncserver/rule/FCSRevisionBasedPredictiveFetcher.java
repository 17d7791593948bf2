/*
 * Predicts which file copies must be replicated between locations of their store by reading file
 * checkin events queued on an event monitor. getPredictions first rebuilds the shared static
 * location-to-site map and the list of site-less locations. It then passes the monitor's events
 * through the nested processor inside a transaction and groups the gathered elements by
 * FCSSyncFlow. For each recent event, the processor turns sites that held same-format files of
 * earlier revisions, but not the new file, into destination locations of the file's store. Events
 * that are skipped or fail are purged from the monitor.
 */
package com.lanvebex.fcs.syncserver.rule;

import com.lanvebex.fcs.syncserver.FCSSyncControl;
import com.lanvebex.fcs.syncserver.log.FCSSyncLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectProxy;
import matrix.db.Context;
import matrix.db.File;
import matrix.db.FileList;
import matrix.db.MQLCommand;
import matrix.db.ObjectEvent;
import matrix.db.ObjectEventList;
import matrix.db.ObjectEventMonitor;
import matrix.util.DateFormatUtil;
import matrix.util.MatrixException;
import matrix.util.StringUtils;

public class FCSRevisionBasedPredictiveFetcher implements IFCSPredictiveFetcher {

	private static final String listSite="list site ";
	private static final String listLocation="list location ";
	private static final String printSite=" print site " ;
	private static final String selectLocations= " select location " ;
	private static final String dump=" dump " ;
	private static final String separator=",";
	/**
	 * Maps a location name to the names of every site that lists it; shared by all fetchers and
	 * rebuilt by refreshMapping.
	 */
	static Map<String,List<String>> mappingLocations=new HashMap<String,List<String>>();
    /**
     * Locations returned by list location that appear under no site in the map.
     */
    static List<String> centralLocations=new ArrayList<String>();

	/**
	 * Clears both collections before rebuilding them, so a failing MQL call leaves them partly
	 * filled until the next refresh.
	 */
	static void refreshMapping(Context theCtx) throws MatrixException{
		mappingLocations.clear();
		centralLocations.clear();
		String listSiteString= MQLCommand.exec(theCtx,listSite,new String[0]);

	   String siteNames[]= StringUtils.split(listSiteString,"\n");
		for(int i=0;i<siteNames.length;i++) {
			String aSiteName=siteNames[i];
			if((null!=aSiteName)&&(aSiteName.trim().length()!=0)) {
				String siteLocations[]=getSiteLocations(theCtx,aSiteName);				
				List<String> siteList=null;
				for(int j=0;j<siteLocations.length;j++) {
					String aSiteLocation=siteLocations[j];
					if((aSiteLocation!=null)&&(aSiteLocation.trim().length()!=0)) {
						siteList=mappingLocations.get(aSiteLocation);
						if(siteList==null) {
							siteList=new ArrayList<String>();
							mappingLocations.put(aSiteLocation, siteList);

						}
						// A location listed by two sites maps to both site names, in the order the
						// sites were read.
						siteList.add(aSiteName);

					}
				}

			}
		}
		String listLocationString= MQLCommand.exec(theCtx,listLocation,new String[0]);
		String locations[]=StringUtils.split(listLocationString,"\n");
		for(int i=0;i<locations.length;i++) {
			 if (mappingLocations.get(locations[i])==null) {
				 centralLocations.add(locations[i]);
			 }
		}
	}
	/**
	 * Returns the locations of one site from a comma-separated dump, cutting one trailing newline
	 * from each piece; for example, locA,locB followed by a newline gives locA and locB.
	 */
	private final static String[] getSiteLocations(Context theCtx,String theSiteName) throws MatrixException {
		String aCmd=printSite + "$1"+selectLocations+dump+"$2";
		String locations_String=MQLCommand.exec(theCtx,aCmd,new String[] {theSiteName,separator});
		String locations[]=StringUtils.split(locations_String,separator);
		for(int i=0;i<locations.length;i++) {
			String aLocation=locations[i];
			if((null!=aLocation) && (aLocation.endsWith("\n"))){
				locations[i]=aLocation.substring(0, aLocation.length()-1);//remove the final \n
			} 
		}

		return locations;

	}
	/**
	 * Returns the stored site list for a location, or a new one-element list holding null when no
	 * site lists it. Callers treat null as the site-less group and should only read the returned
	 * list.
	 */
	public final static List<String> getLocationsSite(Context theCtx,String theLocation) throws MatrixException {
		List<String> aRes=mappingLocations.get(theLocation);
		if(aRes==null) {
			aRes=new ArrayList<String>();
			aRes.add(null);
		}
		return aRes;
	}

	/**
	 * One processor per fetcher; its listToSync keeps elements between processChunk calls until
	 * getPredictions drains it.
	 */
	private SyncServerEventProcessor processor;

	private String checkinMonitorName;

	/**
	 * Requires eventmonitorname and checks through MQL that the monitor's event is exactly
	 * businessobject checkin. Any failure of that check, including the MQL call itself, becomes an
	 * IllegalArgumentException. The optional depth sets how many earlier revisions are searched,
	 * and the optional validityduration, in days, sets the event age limit.
	 */
	public FCSRevisionBasedPredictiveFetcher(Context theContext, Map<String, String> theParameters) {
		super();
		processor=new SyncServerEventProcessor();
		checkinMonitorName = theParameters.get("eventmonitorname");
		if (checkinMonitorName == null)
			throw new IllegalArgumentException("eventmonitorname is not set");
		try {
			String aCmd="print eventmonitor $1 select $2 dump $3";
			String result = MQLCommand.exec(theContext, aCmd,new String[] {checkinMonitorName,"event","|"});
			if (!result.equals("businessobject checkin"))
				throw new Exception("The eventmonitor must of the kind \"businessobject checkin\"");
		} catch (Exception anE) {
			throw new IllegalArgumentException("Invalid eventmonitor", anE);
		}

		String aDepthVal=theParameters.get("depth");
		if(aDepthVal!=null) {
			// A non-numeric depth throws NumberFormatException from the constructor; without the
			// parameter, the depth stays 0.
			processor.maxDepth=Integer.parseInt(aDepthVal) ;
		} 

		String validityDurationDaysVal=theParameters.get("validityduration");
		long aValidityDurationDays=-1;
		if(validityDurationDaysVal!=null) {
			aValidityDurationDays=Long.parseLong(validityDurationDaysVal);
		} 


		// A duration of zero, a negative duration or no duration falls back to three days, which
		// is 259,200,000 ms.
		if(aValidityDurationDays>0) {
			// The long day count keeps the product in long arithmetic; 2 days gives 172,800,000
			// ms.
			processor.validityDuration=aValidityDurationDays*24*3600*1000;

		} else {//Default 3 days
			processor.validityDuration=3*24*3600*1000;
		}
		// The back reference lets the processor log under this fetcher's name and purge from its
		// monitor.
		processor.fetcher=this;
	}

	/**
	 * Returns null instead of a map when anything throws; a map with no keys means no event
	 * produced work.
	 */
	@Override
	public Map<FCSSyncFlow, ArrayList<BusinessObjectProxy>> 
	getPredictions(Context theCtx, FCSSyncControl theControl) {
		
		boolean aTransaction=false;

		Map<FCSSyncFlow, ArrayList<BusinessObjectProxy>> aPredictions = null;
		try {
			// The site mapping is rebuilt on every call, so site changes are picked up at the next
			// prediction.
			refreshMapping(theCtx);
			aPredictions = new HashMap<FCSSyncFlow, ArrayList<BusinessObjectProxy>>();

			int[] aFromIndexes = new int[1];
			aFromIndexes[0] = -1;
			int[] aToIndexes = new int[1];
			aToIndexes[0] = -1;

			// Events are read inside a transaction, and processObjectEvents hands them in chunks
			// to processor.processChunk. aTransaction records whether the catch block must abort.
			theCtx.start(true);
			aTransaction=true;

			// process the checkin events: current revision and files of previous revisions
			ObjectEventMonitor.processObjectEvents(theCtx,
					this.checkinMonitorName, "*", aFromIndexes, aToIndexes,
					50, processor);
			// The flag is cleared right after commit, so a later failure does not abort a finished
			// transaction.
			theCtx.commit();
			aTransaction=false;
			
			//process all the bo which needs synchronisation
			for (IFCSPredictiveFetcher.ElementToSync anElem : processor.listToSync) {
				// Equal flows share one list, so two elements with the same store, source and
				// destination end up under one key with two proxies.
				FCSSyncFlow aSyncFlow=new FCSSyncFlow(anElem.store, anElem.source, anElem.dest);
				ArrayList<BusinessObjectProxy> aFlow = aPredictions
						.get(aSyncFlow);
				if (aFlow == null) {
					aFlow = new ArrayList<BusinessObjectProxy>();
					aPredictions.put(aSyncFlow, aFlow);
				}
				aFlow.add(anElem.bop);
			}
			// Reached only on success; after an exception, the gathered elements stay in
			// listToSync and are grouped again on the next call.
			processor.listToSync.clear();
		} catch (Exception e) {
		   
		   if(aTransaction) {
			try {
				theCtx.abort();
			} catch (MatrixException anE) {
				FCSSyncLogger.log(anE);
			}
			
		   }
			FCSSyncLogger.log(e);
			aPredictions = null;
		}

		return aPredictions;
	}
	@Override
	public String toLogString() {
		return this.getClass().getSimpleName();
	}
	/**
	 * Receives chunks of checkin events from ObjectEventMonitor; the enclosing fetcher's
	 * constructor sets its depth, age limit and back reference.
	 */
	static class SyncServerEventProcessor implements ObjectEventMonitor.objectEventProcessor {

		private ObjectEventList objectEventListToPurge;
		private List<IFCSPredictiveFetcher.ElementToSync> listToSync=new ArrayList<IFCSPredictiveFetcher.ElementToSync>();
		private FCSRevisionBasedPredictiveFetcher fetcher;
		private long validityDuration;
		private int maxDepth=0;


		/**
		 * Called with a chunk of checkin events of the event monitor.
		 * Events which don't need synchronization or which fail are purged.
		 * 
		 * Returning false will stop the processing of remaining events 
		 * 
		 * @param context is context to run stuff within.
		 * @param eventList is the list of checkin events.
		 * @return boolean if retuned false then processing of remaining events will be stopped.  
		 */
		public boolean processChunk(Context context, ObjectEventList eventList) {
			BusinessObject bo;
			// contains list of token to be purged.
			objectEventListToPurge = new ObjectEventList();
			String elementOID;
			String aSyncInformation=null;
			Date aEventDate=null;
			File aFile=null;
			String store=null;
			String source=null;
			Set<String> setLocations=null;
			Set<String> initialSetLocations=null;
			BusinessObject aNextRevBO=null;
			// Read once per chunk, so every event in the chunk is aged against the same instant.
			long	aCurrentTime =System.currentTimeMillis();
		    long    anElapsedTime=0;
			FileList aFileList=null;
			for (int i = 0; i < eventList.size(); i++) {
				ObjectEvent checkinEvent = eventList.getElement(i);
				try {

				   //Check that Event is not too old. 
			       aEventDate=DateFormatUtil.parseGeneric(checkinEvent.getTimestamp());
				
				   // With the default limit, an event four days old has 345,600,000 ms elapsed,
				   // which exceeds 259,200,000, so it is purged.
				   anElapsedTime=aCurrentTime-aEventDate.getTime();
					if(anElapsedTime>validityDuration) { 
						FCSSyncLogger.log(FCSSyncLogger.DEBUG,fetcher,"Event "+checkinEvent.getOid()+"|"+checkinEvent.getDetails()+"|"+checkinEvent.getTimestamp()+" skipped as too old");
						objectEventListToPurge.add(checkinEvent);
						continue;
					}

					elementOID = checkinEvent.getOid();
					bo = new BusinessObject(elementOID);
                    if(!bo.exists(context)) {						
                    	FCSSyncLogger.log(FCSSyncLogger.DEBUG,fetcher,"Event "+checkinEvent.getOid()+"|"+checkinEvent.getDetails()+"|"+checkinEvent.getTimestamp()+" skipped as BO does not exist");
                    	objectEventListToPurge.add(checkinEvent);
						continue;
					}

					bo.open(context);
					//Find the file
					aFileList = bo.getFiles(context);
					bo.close(context);
					aFile=null;
					// The event's details must equal a file id for the event to be handled.
					for (File aFile2 : aFileList) {
						if(aFile2.getId().equals(checkinEvent.getDetails())) {
							aFile=aFile2;
							break;
						}
					}

					if (aFile==null)
					{
						FCSSyncLogger.log(FCSSyncLogger.TRACE,fetcher,"Event "+checkinEvent.getOid()+"|"+checkinEvent.getDetails()+"|"+checkinEvent.getTimestamp()+" skipped as fileID does not exist");						
						objectEventListToPurge.add(checkinEvent);
						continue;
					}

					// Locations where the checked-in file is already synchronized, separated by
					// pipes; the first one later becomes the source.
					aSyncInformation=MQLCommand.exec(context,"print bus $1 select $2 dump $3",new String[] {elementOID,"format2["+aFile.getFormat()+"].file["+aFile.getName()+"].synchronized","|"});
					String[] aSynchronizedLocations=aSyncInformation.split("\\|");
					store=MQLCommand.exec(context,"print bus $1 select $2 dump $3",new String[] {elementOID,"format2["+aFile.getFormat()+"].file["+aFile.getName()+"].store","|"});
					// All locations of the file's store; destinations are limited to these.
					String[] aStoreLocations=MQLCommand.exec(context,"print store $1 select $2 dump $3",new String[] {store,"location","|"}).split("\\|");
					// calculate list of location
					setLocations=new HashSet<String>();					
					initialSetLocations=new HashSet<String>();
					// Maps each synchronized location to its sites; a location with no site adds
					// null, which counts as one entry of the set.
					for(int i1=0;i1<aSynchronizedLocations.length;i1++) {
						List <String> aLocations=getLocationsSite(context,aSynchronizedLocations[i1]);
						setLocations.addAll(aLocations);
						initialSetLocations.addAll(aLocations);
					}
					aNextRevBO=bo;
					//Walk back on previous revisions
					boolean aWalkEnded=false;
					int    count=0;
					// Walks back while the collected entries hold fewer than two distinct sites
					// and the walk has not ended.
					while ((setLocations.size()<2)&&(aWalkEnded==false)) {
						count++;
						// With maxDepth 2, counts 1 and 2 open earlier revisions and count 3 ends
						// the walk; with the default 0, the first pass ends it at once.
						if(count==maxDepth+1) {
							//No more than Max depth on revisions
				            aWalkEnded=true;
				            FCSSyncLogger.log(FCSSyncLogger.TRACE,fetcher,"Event "+checkinEvent.getOid()+"|"+checkinEvent.getDetails()+"|"+checkinEvent.getTimestamp()+" skipped due to max depth revision search");
				            continue;
						}
						aNextRevBO=aNextRevBO.getPreviousRevision(context);
						if(!aNextRevBO.exists(context)){
							aWalkEnded=true;
							FCSSyncLogger.log(FCSSyncLogger.TRACE,fetcher,"Event "+checkinEvent.getOid()+"|"+checkinEvent.getDetails()+"|"+checkinEvent.getTimestamp()+" skipped due to reaching end of revision path without finding synchronized ");
							continue;							
						}
						
						// Every file of the same format in the earlier revision counts whatever
						// its name, and its synchronized locations are read under the current
						// file's format.
						aFileList = aNextRevBO.getFiles(context, aFile.getFormat());
						
						if((aFileList!=null)&&(aFileList.size()!=0)) {
							for (File aFile2 : aFileList) {					
								aSyncInformation=MQLCommand.exec(context,"print bus $1 select $2 dump $3",new String[] {aNextRevBO.getObjectId(),"format2["+aFile.getFormat()+"].file["+aFile2.getName()+"].synchronized","|"});
								String[] aPreviousSynchronizedLocations=aSyncInformation.split("\\|");
								for(int i2=0;i2<aPreviousSynchronizedLocations.length;i2++) {
									List <String> aLoc=getLocationsSite(context,aPreviousSynchronizedLocations[i2]);
									setLocations.addAll(aLoc);
		
								} 						
							}
						}
					}

					//Determine location.
					
					setLocations.removeAll(initialSetLocations);//If no other site to synchronize => nothing to do
					// After the removeAll above, only sites found on earlier revisions but not on
					// the current file remain; if none remain, the event is purged without a log
					// line.
					if(setLocations.size()==0) {
						objectEventListToPurge.add(checkinEvent);
						continue;
					}
					//found potential destination locations
					Set<String> locationsSourcesPatterns=new  HashSet<String>();					
					Set<String> potentialSetLocations=new HashSet<String>();
					
					// Each remaining site is expanded into its locations, and the null entry
					// stands for all central locations.
					for (String aLocation : setLocations) {
						if(aLocation==null) {
							potentialSetLocations.addAll(FCSRevisionBasedPredictiveFetcher.centralLocations);
							locationsSourcesPatterns.add(store);
							continue;
						} 
						String[] aSitesLocations = getSiteLocations(context,aLocation);
						for(int i3=0;i3<aSitesLocations.length;i3++)
							potentialSetLocations.add(aSitesLocations[i3]);

					}

					//keep only locations of the store
					setLocations=locationsSourcesPatterns;
					for(int j=0;j<aStoreLocations.length;j++){
						if(potentialSetLocations.contains(aStoreLocations[j])) {
							setLocations.add(aStoreLocations[j]); 
						}
					}
					
					//skip locations already synchronized
					for(int j=0;j<aSynchronizedLocations.length;j++)
						setLocations.remove(aSynchronizedLocations[j]);
					// Locations that already hold the current file were just removed; if none are
					// left, the event is purged.
					if(setLocations.size()==0) {
						FCSSyncLogger.log(FCSSyncLogger.TRACE,fetcher,"Event "+checkinEvent.getOid()+"|"+checkinEvent.getDetails()+"|"+checkinEvent.getTimestamp()+" skipped no locations to synchronyze");
						objectEventListToPurge.add(checkinEvent);
						continue;						
					}

					// One element is made per destination, all sharing the first synchronized
					// location as source; events that produce elements are not added to the purge
					// list.
					source=aSynchronizedLocations[0];
					for(String  aDestLoc : setLocations) {
						ElementToSync anElem = new ElementToSync();
						anElem.bop=new BusinessObjectProxy(elementOID, aFile.getFormat(), aFile.getName());
						anElem.store = store;
						anElem.source = source;
						anElem.dest = aDestLoc;
						listToSync.add(anElem);

					}

				} catch (Exception e) {
					// Any failure for one event purges that event, and processing moves on to the
					// next event.
					objectEventListToPurge.add(checkinEvent);
					FCSSyncLogger.log(fetcher, e,"Error when rerieving Business Objects which need synchronization");

				} 

			}
			// Purging runs once per chunk after the loop, and a purge failure is only logged.
			try {//Purge skipped events
				ObjectEventMonitor.purge(context,fetcher.checkinMonitorName, objectEventListToPurge);
			} catch (Exception e) {
				FCSSyncLogger.log(fetcher, e,"Fail to purge event for Business Objects which doesn't need synchronization");
			}
			return true;
		}

		/**
		 * Called at the end of the event processing; only logs the end of the search.
		 * 
		 *  @param theContext
		 */

		public void done(Context theContext) {
			FCSSyncLogger.log(FCSSyncLogger.INFO,fetcher,"End of search of locations to synchronize according to the last checkined BOs revision list");
		}

		public boolean purgeAll() {
			return false;
		}
	}

}
