package com.lanvebex.fcs.backend;

import com.lanvebex.fcs.backend.model.LogicalFile;
import com.lanvebex.fcs.backend.model.PhysicalFile;
import com.lanvebex.fcs.backend.model.PhysicalFileAtCheckin;
import com.matrixone.client.fcs.FcsClient;
import com.matrixone.client.fcs.FcsVersion;
import com.matrixone.fcs.common.CheckinData;
import com.matrixone.fcs.common.CheckinResponse;
import com.matrixone.fcs.common.CheckoutData;
import com.matrixone.fcs.common.FcsAgent;
import com.matrixone.fcs.common.FcsException;
import com.matrixone.fcs.common.FcsResources;
import com.matrixone.fcs.common.JobReceipt;
import com.matrixone.fcs.common.JobTicket;
import com.matrixone.fcs.common.Logger;
import com.matrixone.fcs.common.RefFileData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class FcsCheckinHandler {
	/**
	 * Process a file check-in : start, transfer the file and stop the check-in
	 * That code uses probes to measure speed and time
	 */
	public static String processCheckin(FcsAbstraction fcsa, List<LogicalFile> logicalFileList,String receiptText, boolean useBop) throws Exception
	{
		return processCheckin(fcsa,  logicalFileList, receiptText,  useBop, new ArrayList<LogicalFile>());
	}

	public static String processCheckin(FcsAbstraction fcsa, List<LogicalFile> logicalFileList,String receiptText, boolean useBop, List<LogicalFile> excludeList) throws Exception
	{
		return processCheckin( fcsa,  logicalFileList, receiptText,  useBop, excludeList, false);
	}

	static public String processCheckin(FcsAbstraction fcsa, List<LogicalFile> logicalFileList,String receiptText, boolean useBop, List<LogicalFile> excludeList, boolean bMixedMode) throws Exception
	{
		FcsCommonFunctions.setUpAuth(fcsa);

    	ProbeBackend probeBackend = new ProbeBackend (fcsa, "Checkin");//Create the probe backend
		boolean bSuccessfull = false ;
	    Logger.log("Entering processCheckin");
	    boolean bOperationBackend = false;//assume we only operate in a Client context, no transaction has been started on the persistent store
    	if (!FcsCommonFunctions.inTransaction(fcsa))
    	{
    		bOperationBackend = true;
    		fcsa.start(true);//operation, update needed
    	}
		List<String> errorList = new ArrayList<String>();
		Map<LogicalFile, CheckinResponse> logicalToResponse = new HashMap<LogicalFile, CheckinResponse>();
		Map<String, LogicalFile> corelationIDToLogical = new HashMap<String, LogicalFile>();
		Map<String, CheckinResponse> corelationIDToResponse = new HashMap<String, CheckinResponse>();
		List<String> excludedCorelationIDs = new ArrayList<String>();

		String corelationString= null;
		String excludedString= null;

		JobReceipt<CheckinResponse> receipt = null;
		try
		{
	  	    probeBackend.setNbFile(logicalFileList.size());
			corelationString = FcsCommonFunctions.printableList(logicalFileList, true);
		    Logger.log("BOP List\n" + corelationString);

			if ( !excludeList.isEmpty())
			{
				excludedString = FcsCommonFunctions.printableList(excludeList, true);
			    Logger.log("BOP Exclude List\n" + excludedString);
			}
			//  Unpack receipt (assert mcsInfo and oid data are valid)
			receipt =  new JobReceipt<CheckinResponse>( receiptText , () -> { return new CheckinResponse();} );
			List<CheckinResponse> resultDataList = getCheckinDataElements(fcsa, receipt, probeBackend);
			//Assert that resultData is a full list of data response for the receipt
			if (resultDataList.size() == 0)
			{
				throw new Exception("Error : The receipt does not contain any file");
			}
			boolean bFormatSpecified = ! FcsResources.isNull(resultDataList.get(0).getAdditionalValue("format"));
			if (useBop)
			{
				////Assert that resultData is a full list of data response for the BOP
				for (LogicalFile logicalFile : logicalFileList)
				{
					// The key is the correlation ID when the file has one, otherwise
					// "format::name", or "::name" when the first receipt entry carries no format.
					// For example, a file "a.txt" with format "generic" gives "generic::a.txt"
					// only if that first response has a format.
					String logicalFileCorrelationID = getCorelationIdentifier( fcsa,logicalFile,bFormatSpecified);
					// A key that shows up twice in the BOP list cannot be matched to a single
					// response, so it is recorded, and all duplicates are reported together before
					// any matching is done.
					if (corelationIDToLogical.containsKey(logicalFileCorrelationID))
					{
						errorList.add(logicalFileCorrelationID);
						continue;
					}
					corelationIDToLogical.put(logicalFileCorrelationID,logicalFile);
				}
				for (LogicalFile logicalFile : excludeList)
				{
					String logicalFileCorrelationID = getCorelationIdentifier( fcsa,logicalFile,bFormatSpecified);
					// An excluded file may not also be in the BOP list or appear twice in the
					// exclude list, because one response could otherwise satisfy both.
					if (corelationIDToLogical.containsKey(logicalFileCorrelationID)||excludedCorelationIDs.contains(logicalFileCorrelationID))
					{
						errorList.add(logicalFileCorrelationID);
						continue;
					}
					excludedCorelationIDs.add(logicalFileCorrelationID);
				}

				if (! errorList.isEmpty())
				{
					String duplicateString = FcsCommonFunctions.printableList(errorList);
					throw new FcsException("Duplicate Keys in Bop and exclude list: "+duplicateString);
				}

				//      Matching
				////For all FCSData and Bop Data, match with the same Id
				for (CheckinResponse responseData : resultDataList)
				{
					String responsefilename = responseData.getFileName();
					String responseFormat = responseData.getAdditionalValue("format");
					String key = responseData.getCorelationID();
					if (FcsResources.isNull(responsefilename)&& FcsResources.isNull(key))
						throw new FcsException("Correlation is not possible for receipt: No CorelationID or filename");
					// This mirrors getCorelationIdentifier, so receipt keys and BOP keys are built
					// the same way and can meet in the maps.
					if ( ! FcsResources.isNull(responseData.getCorelationID()) )
					{
						key = responseData.getCorelationID();
					}
					else
					{
						// bFormatSpecified comes from the first response only, so every response
						// is keyed as if it had the same format presence as that one.
						key = (bFormatSpecified ?  responseFormat:"")+"::"+responsefilename;
					}
					if (corelationIDToResponse.containsKey(key))
					{
						errorList.add(key);
						continue;
					}
					corelationIDToResponse.put(key,responseData);
				}
				//Report duplicate key
				if (! errorList.isEmpty())
				{
					String duplicateString = FcsCommonFunctions.printableList(errorList);
					throw new FcsException("Duplicate Keys in receipt: "+duplicateString);
				}
				// Matched entries are removed from both maps, so whatever is left afterwards is
				// exactly the set of unmatched BOP files and unmatched responses.
				for (Iterator<Map.Entry<String, LogicalFile>>it = corelationIDToLogical.entrySet().iterator(); it.hasNext(); )
				{
					Map.Entry<String, LogicalFile> entry = it.next();
					String key = entry.getKey();
					CheckinResponse checkinResponse= corelationIDToResponse.remove(key);
					if (null == checkinResponse)
					{
						//No matching response, try the case when FCS provide correlation string with no format
						int position = key.indexOf("::");
						if (position >0)
						{
							String newKey=key.substring(position);
							checkinResponse = corelationIDToResponse.remove(newKey);
						}
					}
					if (checkinResponse !=null)
					{
						logicalToResponse.put(entry.getValue(), checkinResponse);
						it.remove();
					}
				}
				////If there some remaining result data which are not matching : Throw
				//Exception if there are require data which are not matching
				for (Iterator<String> it = excludedCorelationIDs.iterator(); it.hasNext(); )
				{
					String key = it.next();
					CheckinResponse checkinResponse = corelationIDToResponse.remove(key);
					if (null == checkinResponse)
					{
						//No matching response, try the case when FCS provide correlation string with no format
						int position = key.indexOf("::");
						if (position >0)
						{
							String newKey=key.substring(position);
							checkinResponse = corelationIDToResponse.remove(newKey);
						}
					}
					if (checkinResponse !=null)
					{
						it.remove();
					}
				}
				String missingFiles = null;
				String excessFiles = null;
				String excessExclusion = null;
				if ( ! corelationIDToLogical.keySet().isEmpty())  missingFiles = FcsCommonFunctions.printableList(corelationIDToLogical.keySet());
				if ( ! corelationIDToResponse.keySet().isEmpty()) excessFiles  = FcsCommonFunctions.printableList(corelationIDToResponse.keySet());
				if ( !excludedCorelationIDs.isEmpty()) excessExclusion  = FcsCommonFunctions.printableList(excludedCorelationIDs);

				String   finalErrorMessage = "";
				if (null!= excessFiles)	{finalErrorMessage = "Keys present in the receipt, but not in the BOP list or exclude list: " +excessFiles +".";}
				if (null!= excessExclusion)
				{	if	(! finalErrorMessage.isEmpty())finalErrorMessage += "\n";
					finalErrorMessage = finalErrorMessage + "Keys present in the Exclude list, but not in the receipt: " +excessExclusion +".";
				}

				if (null!= missingFiles) 
				{	if	(! finalErrorMessage.isEmpty())finalErrorMessage += "\n";
					finalErrorMessage = finalErrorMessage + "Keys present in the Bop list, but not in the receipt: " +missingFiles +".";
				}
				// Every mismatch kind is collected into one message before throwing, so a single
				// failure lists all of them.
				if (finalErrorMessage.length() > 0)
				{
					throw new FcsException(finalErrorMessage+"\nImpossible to corelate receipt with the BOP list");
				}

			}
			else
			{
				// Without BOP, responses are paired with files by position. The receipt must
				// therefore be in the same order as logicalFileList and must not hold more entries
				// than it, or get() throws.
				int counter = 0;
				for (CheckinResponse checkinResponse : resultDataList)
				{
					logicalToResponse.put(logicalFileList.get(counter++), checkinResponse);
				}
			}
			//  Gather  new data from FCS
			List<PhysicalFileAtCheckin> physicalFileList = new ArrayList<PhysicalFileAtCheckin>(logicalFileList.size());
			for (LogicalFile logicalFile : logicalFileList)
			{
				// After BOP matching succeeds, every file has a response, because any leftover
				// would have thrown above. Without BOP, a file beyond the number of responses gets
				// null here.
				CheckinResponse checkinResponse = logicalToResponse.get(logicalFile);
				String physicalfilelocation = checkinResponse.getLocation();
				//Ensure BOP and receipt format match if present in receipt
				String formatFromReceipt = checkinResponse.getAdditionalValue("format");
				// A receipt format, when present, must equal the format given at checkin start. An
				// empty receipt format skips this check.
				if (!FcsResources.isNull(formatFromReceipt) && !formatFromReceipt.equals(fcsa.getAdditionalInfo(logicalFile).get("format") ))
				{
					throw new FcsException("The format "+formatFromReceipt+" specified in the receipt does not match the format specified in BOP");
				}
				if (bMixedMode)
				{
					//In mixed mode, we must ensure that the information set at checkin start match the one returned
					Map<String, String> checkinreceiptmap = checkinResponse.getadditionalinfo();
					Map<String, String> checkinInfomap = fcsa.getAdditionalInfo(logicalFile);
					//Iterate on all receipt values
					for (String ticketKey : checkinreceiptmap.keySet())
					{
						String receiptKeyValue =checkinreceiptmap.get(ticketKey);
						String checkinStartKeyValue =checkinInfomap.get(ticketKey);
						// Only non-empty receipt values are checked. A key present at start but
						// missing from the receipt is not an error.
						if (receiptKeyValue!=null && !receiptKeyValue.isEmpty() && (null == checkinStartKeyValue || !receiptKeyValue.equals(checkinStartKeyValue) ))
						{
							throw new FcsException("Mixedmode - Failed to match "+ticketKey+" from checkin start "+checkinInfomap.get(ticketKey)+" "+receiptKeyValue);
						}
					}
				}
				// Receipt values overwrite the caller's LogicalFile objects, so callers see the
				// checksum, size, name and store the FCS recorded.
				logicalFile.checksum= checkinResponse.getChecksum();
				logicalFile.size = checkinResponse.getSizeInLong();
				logicalFile.name = checkinResponse.getFileName();
				logicalFile.store = checkinResponse.getStore();

				PhysicalFile physicalFile = logicalFile.newPhysical();
				physicalFile.hashname = checkinResponse.getHashName();
				physicalFile.location = physicalfilelocation;
				physicalFile.logical = logicalFile;

				physicalFileList.add( new PhysicalFileAtCheckin(physicalFile, checkinResponse.isMediaValidated()));

			}
			// Physical files are saved before the commit, so a failure here aborts the transaction
			// that this method opened.
			checkinFCSEnd( fcsa,  physicalFileList, true);
			bSuccessfull = true;
			String actionURL = receipt.getMCSInfo().getTargetURL();
			if (bOperationBackend) 
			{
				// Commit only when this call started the transaction. An enclosing transaction is
				// left for its owner to commit.
				fcsa.commit();
				bOperationBackend = false;
			}
			return actionURL;
		}
		catch(Exception e)
		{
			if (receipt != null ) Logger.log(receipt.toString(), 4);
			if (corelationString!=null)Logger.log(corelationString, 4);
			if (excludedString!=null)Logger.log(excludedString, 4);
			try
			{
				// An abort failure is swallowed, so the original exception is the one rethrown.
				if (bOperationBackend) fcsa.abort();
			}
			catch ( Exception _e)
			{
				//Nothing to do, too bad
			}
			throw e;
		}
		finally
		{
			// Runs on every path, recording success only when checkinFCSEnd completed.
			probeBackend.end(bSuccessfull);//Register and compute metrics
		}

	}


	/**
	 * Builds the matching key for a BOP or exclude entry. It throws when the entry has neither a
	 * correlation ID nor a name.
	 */
	private static String getCorelationIdentifier(FcsAbstraction fcsa, LogicalFile logicalFile,
			boolean bFormatSpecified) throws FcsException {
		String logicalFileFilename = logicalFile.name;
		String logicalFileFormat = fcsa.getAdditionalInfo(logicalFile).get("format");
		String logicalFileCorrelationID = logicalFile.corelationID;
		if (FcsResources.isNull(logicalFileFilename)&& FcsResources.isNull(logicalFileCorrelationID))
		{
			throw new FcsException("Correlation is not possible for " +logicalFile+ ": No CorelationID or filename");
		}
		String logicalFileCorrelationKey = null;
		if ( ! FcsResources.isNull(logicalFileCorrelationID) )
		{

			logicalFileCorrelationKey = logicalFileCorrelationID;
		}
		else
		{
			// The format is read from the additional info even when it is unused. A null format
			// with bFormatSpecified gives "null::name".
			logicalFileCorrelationKey = (bFormatSpecified ?  logicalFileFormat:"")+"::"+logicalFileFilename;
		}
		return logicalFileCorrelationKey;
	}

	/**
	 * Terminate the check-in semantic. Create the physical file objects in FXP with the info grabbed by FCS
	 * @param fcsa FcsAbstraction service object
	 * @param list list of physical files that has been successfully processed on the FCS. Contains result of the file transfer.
	 * @param bSyncWithFcsLaterIfUndelivered Hint for the backend. Indde to try to queue delayed synchronization if the master location of the location can not be reached
	 *
	 * @throws Exception
	 */
    static void checkinFCSEnd(FcsAbstraction fcsa, List<PhysicalFileAtCheckin> list, boolean bSyncWithFcsLaterIfUndelivered) throws Exception
    {
    	fcsa.savePhysicalFilesAtCheckin(list, bSyncWithFcsLaterIfUndelivered );
    	AuditLog.log(fcsa, "DATA_UPLOAD", list.stream().map(p -> p.getPhysicalFile().logical).collect(Collectors.toList()));
		// Syncing to the central location is optional and only happens when a post-commit handler
		// exists.
		if (! fcsa.doSyncToCentralAtCheckin() )
			return;
		PostCommitHandler pch = fcsa.getPostCommitHandler();
		if (null == pch)
			return;
		LocationDef target = null;
        for (PhysicalFileAtCheckin current : list) {
        	PhysicalFile currentPhysical = current.getPhysicalFile();
        	//Find the master location for that file's store
        	if( target == null  || ! currentPhysical.logical.store.equals(target.getStorename()))
        		target = fcsa.getLocationDef(currentPhysical.logical.store, currentPhysical.logical.store);
    		List<PhysicalFile> physicalFileList = Arrays.asList(currentPhysical);
    		// Files that are not already at the store's master location get a deferred
    		// synchronization that runs after commit.
    		if (!target.getName().equals(currentPhysical.location) )
    		{                  
    			pch.addPostCommitJob(new FcsCheckoutHandler.DeferredSynchronizer(fcsa, null, physicalFileList, target.getName()));
    		}
    		
		}
	}

    
	public static  List<LogicalFile> processCheckinEnd(FcsAbstraction fcsa, String receiptText) throws Exception
    {
		FcsCommonFunctions.setUpAuth(fcsa);

	    Logger.log("Entering processCheckinEnd");
	    boolean bOperationBackend = false;//No transaction started
    	if (!FcsCommonFunctions.inTransaction(fcsa))
    	{
    		fcsa.start(true);//operations needed, we may write in the FXP
			bOperationBackend = true;
    	}
		JobReceipt<CheckinResponse> receipt = null;
    	ProbeBackend probeBackend = new ProbeBackend (fcsa, "CheckinEnd");//Create the probe backend
		boolean bSuccessfull = false ;
		try
		{
			//  Unpack receipt (assert mcsInfo and oid data are valid)
			receipt = new JobReceipt<CheckinResponse>(receiptText, () -> { return new CheckinResponse();});
			// Only receipts that pass the immutability check are accepted here, before any FXP
			// writes.
			receipt.validateImmutable();
			final List<LogicalFile> logicalFileList = new ArrayList<LogicalFile>();

			List<CheckinResponse> resultDataList = getCheckinDataElements(fcsa, receipt, probeBackend);
			List<PhysicalFileAtCheckin> physicalDataList  = new ArrayList<PhysicalFileAtCheckin>(resultDataList.size());
			for (CheckinResponse checkinData : resultDataList)
			{
				// Here logical files are rebuilt from the receipt's additional info instead of
				// being supplied by a caller. The receipt order gives the order of the returned
				// list.
				LogicalFile logicalfile = fcsa.loadfrom(checkinData.getadditionalinfo());
				logicalFileList.add(logicalfile);
				PhysicalFile physicalFile = logicalfile.newPhysical();
				physicalFile.hashname = checkinData.getHashName();
				physicalFile.location = checkinData.getLocation();
				physicalFile.logical = logicalfile;

				logicalfile.checksum = checkinData.getChecksum();
				logicalfile.name = checkinData.getFileName();
				logicalfile.size = checkinData.getSizeInLong();
				logicalfile.store = checkinData.getStore();
				logicalfile.corelationID = checkinData.getCorelationID();
				physicalDataList.add( new PhysicalFileAtCheckin(physicalFile, checkinData.isMediaValidated()) );

			}

		    probeBackend.setNbFile(resultDataList.size());//Update information with nb files actually part of checkin
			// Passing false means that, for this path, no delayed synchronization is asked for
			// when the master location cannot be reached.
			checkinFCSEnd( fcsa,  physicalDataList, false);
			if (bOperationBackend)
			{
				fcsa.commit();
				bOperationBackend = false;
			}
			bSuccessfull = true;
			return logicalFileList;
		}
		catch(Exception e)
		{
			if (receipt != null ) Logger.log(receipt.toString(), 4);
			try
			{
				if (bOperationBackend) fcsa.abort();
			}
			catch ( Exception _e)
			{
				Logger.log(_e);
			}
			throw e;
		}
		finally
		{
			probeBackend.end(bSuccessfull);//Register and compute metrics
		}
    }


	/**
	 * 1-Get FCS request information from the file server
	 * 2-Build the receipt
	 * In this implementation nothing is cached
	 * @param params is used to allow PDS to pass infos
	 * @param nbCheckin is the number of requested ticket
	 * @return one ticket wrapper
	 * @throws Exception
	 */
	static public FcsTicketWrapper processPreCheckin( FcsAbstraction fcsa,String storeName, String locationName, boolean bFromServer, TicketParam params, int nbCheckin) throws Exception
	{   
		FcsCommonFunctions.setUpAuth(fcsa);

    	ProbeBackend probeBackend = new ProbeBackend(fcsa, "PreCheckin");//Create the probe backend
		boolean bSuccessfull = false ;
		try
		{
		    Logger.log("Entering processPreCheckin");

		    probeBackend.setNbFile(nbCheckin);
			LocationDef location = fcsa.getLocationDef(locationName, storeName);
			JobTicket ticket = FcsCommonFunctions.createTicket(fcsa, "checkin",params, location, bFromServer);

			// All nbCheckin requests share the same location and store. External request data is
			// fetched again for each request.
			for (int i = 0; i < nbCheckin; i++)
			{
                String externalRequestData = "";// by default

                if(location.isExternal())
                {
                     externalRequestData = fcsa.externalRequestData(storeName, locationName);
                }
                ticket.addRequest(new CheckinData(location.getName(), location.getStorename(), location.isChecksum(), externalRequestData));
			}
			FcsTicketWrapper ticketWrapper = new FcsTicketWrapper(ticket);
			bSuccessfull = true;
			return ticketWrapper;
		}
		finally
		{
			probeBackend.end(bSuccessfull);//Register and compute metrics
		}
	}


	/**
	 * Process a checkin start
	 * @param fcsa Abstraction layer information
	 * @param logicalFileList is the list of logical files to checkin
	 * @param options holds the default store, the location override, the server origin flag and the request parameters
	 * @return the ticket wrapper associated with that checkin ticket
	 * @throws Exception
	 */
	public static FcsTicketWrapper processCheckinStart(FcsAbstraction fcsa, List<FcsCheckinElement> logicalFileList, FcsCheckinOptions options) throws Exception {
		FcsCommonFunctions.setUpAuth(fcsa);

	    Logger.log("Entering processCheckinStart");
    	ProbeBackend probeBackend = new ProbeBackend(fcsa, "CheckinStart");//Create the probe backend
		boolean bSuccessfull = false ;

	    probeBackend.setNbFile( logicalFileList.size() );
		//Update the FXP with new information
	    boolean bOperationBackend = false;
    	if (!FcsCommonFunctions.inTransaction(fcsa))
    	{
    		bOperationBackend = true;
    		// Started with false, unlike the check-in end paths, which start with true.
    		fcsa.start(false);
    	}
		try
		{

		    boolean bFirstTime = true;
		    LocationDef currentLocation = null;
		    JobTicket ticket = null;
		    for (FcsCheckinElement currentElement : logicalFileList)
		    {
		        LogicalFile logicalFile = currentElement.getLogicalfile();
		        // Only the first element decides the store, location and ticket. Every later file
		        // is forced onto that same location and store, whatever its own store is.
		        if (bFirstTime)
		        {
		            bFirstTime = false;
		            //  Auto detection of the location using campus or explicit override
		            logicalFile.locationOverride = options.locationOverride;
		            

		            String targetStore = options.storeName;
		            // Store precedence is the option first, then the file's own store, then the
		            // backend default.
		            if (FcsResources.isNull(targetStore) ) 
		            {
                        targetStore = logicalFile.store;
		            }

                    if (FcsResources.isNull(targetStore) ) 
                    {
                        targetStore = fcsa.getDefaultStore(logicalFile);
                    }
		            
                    //Register the location
		            currentLocation = fcsa.getLocationDef(options.locationOverride,targetStore);
		            //Create the ticket , current location as hint
		            ticket = FcsCommonFunctions.createTicket(fcsa,"checkin",options.params, currentLocation, options.bFromServer);
		        }
		        // This overwrites the override set above with the resolved location name.
		        logicalFile.locationOverride = currentLocation.getName();
		        logicalFile.store = currentLocation.getStorename();	        
		        fcsa.checkinStart(logicalFile);
		        ticket.addRequest(logicalFile.getCheckinData(currentLocation.isChecksum(), fcsa.getAdditionalInfo(logicalFile),currentElement));
		    }
		    FcsTicketWrapper ticketWrapper = new FcsTicketWrapper(ticket);
		    
		    if (bOperationBackend)
		    {
		    	fcsa.commit();
		    	bOperationBackend = false;
		    }
			bSuccessfull = true;
		    return ticketWrapper;

		}
		catch(Exception e)
		{
			try
			{
				if (bOperationBackend) fcsa.abort();
			}
			catch ( Exception _e)
			{
				//Nothing to do, too bad
			}
			throw e;
		}
		finally
		{
			probeBackend.end(bSuccessfull);//Register and compute metrics
		}

	}

    public static FcsTicketWrapper processCheckinStart(FcsAbstraction fcsa, List<FcsCheckinElement> logicalFileList) throws Exception
    {
    	return processCheckinStart(fcsa,logicalFileList, new FcsCheckinOptions());
    }

    /**
     * Start a checkin operation. Obsolete prefer to use fcsCheckinOptions version.
     *               1-Update FXP objects with FCS location override(and checksum)
     *               2-Create the request ticket
     *               3-Update FXP
     *               4-Return the ticket wrapper for FCS
     *        The center location Id and the corresponding target store id can be given.
     * @deprecated use fcscheckinoptions version for new implementation
     */
    public static FcsTicketWrapper processCheckinStart(FcsAbstraction fcsa, String storeName, String locationName, boolean bFromServer, TicketParam params, List<LogicalFile> logicalFileList) throws Exception
    {
    	FcsCheckinOptions options = new FcsCheckinOptions();
    	options.bFromServer = bFromServer;
    	options.storeName = storeName;
    	options.locationOverride = locationName;
    	options.params = params;
    	
    	List<FcsCheckinElement> logicalList = new ArrayList<FcsCheckinElement>(logicalFileList.size());
        for (LogicalFile currentFile :logicalFileList)
        {
        	logicalList.add(new FcsCheckinElement(currentFile));
        }
        return processCheckinStart(fcsa, logicalList,options);
    }


    public static FcsTicketWrapper processCheckinNextRange( FcsAbstraction fcsa,String checkinString) throws Exception
    {
		FcsCommonFunctions.setUpAuth(fcsa);

    	ProbeBackend probeBackend = new ProbeBackend(fcsa, "CheckinNextRange");//Create the probe backend
		boolean bSuccessfull = false ;
	    probeBackend.setNbFile(1);
	    JobReceipt<CheckinResponse> receipt = null;
	    Logger.log("Entering processCheckinNextRange");
		try
		{
		    receipt = new JobReceipt<CheckinResponse>(checkinString, () -> { return new CheckinResponse();});
		    //Create the ticket
		    List<CheckinResponse> responses = receipt.getResponses();
		    // A next-range request continues exactly one file, so any other count is rejected.
		    if (responses.size() != 1)
		    {
		        throw new Exception("processCheckinNextRange: Receipt contains " + responses.size()+ " elements instand of 1");
		    }

		    //We'll ask for the same storage location for this range
		    CheckinResponse crd= responses.get(0);
		    String store = crd.getStore();
		    LocationDef location =  fcsa.getLocationDef(crd.getLocation(), store);

		    JobTicket ticket = FcsCommonFunctions.createTicket(fcsa, "checkin",new TicketParam(receipt.getMCSInfo()), location, false);
		    //Range is not supported on FCS versions prior to R418x, assert FCS version is at least R418x
            if(FcsAgent.getFCSVersion(ticket.getFcsURL()).IsStrictlyOlderVersionThan(FcsVersion.R418))
            {
                throw new Exception("Checkin by Range is not supported on the targeted FCS");
            }
		    CheckinData checkinData = new CheckinData(crd,location.isChecksum());
		    // Exactly one range is added per call. Callers ask again for each further chunk.
		    checkinData.addRanges(crd); //We add a single range
		    ticket.addRequest(checkinData);
		    FcsTicketWrapper ticketWrapper = new FcsTicketWrapper(ticket);
			bSuccessfull = true;
		    return ticketWrapper;
		}
		catch(Exception e)
		{
			if (receipt != null ) Logger.log(receipt.toString(), 4);
			throw e;
		}
		finally
		{
			probeBackend.end(bSuccessfull);//Register and compute metrics
		}

    }

    /**
     * For checkin, we want to return the original response data from the checkoutReceiptData with the location correctly defined
     * @param fcsa
     * @param receipt
     * @param probeBackend
     * @return
     */
    private static List<CheckinResponse> getCheckinDataElements(FcsAbstraction fcsa,JobReceipt<CheckinResponse> receipt, ProbeBackend probeBackend) throws Exception
    {
        //If the single response of the receipt carries ranges, we force the merge
        List<CheckinResponse> responses = receipt.getResponses();
        
        // A merge is needed only when the receipt holds exactly one response that carries ranges.
        // Anything else is returned unchanged.
        if (responses.size()!=1) return responses;
        
        CheckinResponse mcd = responses.get(0);
        List<CheckinData.CheckinRange> ranges = mcd.getRanges(); 
        if (ranges.size()<=0) return responses;
        
        String store = mcd.getStore();
        LocationDef currLocation = fcsa.getLocationDef(mcd.getLocation(), store);

        JobTicket ticket = FcsCommonFunctions.createTicket(fcsa, "mergerange",new TicketParam(receipt.getMCSInfo()), currLocation, true);
        ticket.addRequest(new CheckinData(mcd, currLocation.isChecksum()));

        long totalSize = mcd.getSizeInLong();
        //Add the last range
        String vaultObjectID = mcd.getHashName();
        // The response's own hash name is added as the final range, with index ranges.size()+1.
        // For example, with 2 uploaded ranges it becomes index 3.
        ranges.add(new CheckinData.CheckinRange(vaultObjectID,totalSize,ranges.size()+ 1));
        //Order the ranges by their index : final merge is the last range
        List<CheckoutData> rangeList = new ArrayList<CheckoutData>(ranges.size());
        for( CheckinData.CheckinRange rangeData : ranges)
        {
            String hashname = rangeData.getHashname();
            long range = rangeData.getSize();
            // Indexes are 1-based and are inserted at index-1, so range indexes must be contiguous
            // from 1. A gap or duplicate makes add() throw or misorder the list.
            rangeList.add((int) rangeData.getIndex()-1, new CheckoutData(currLocation.getName(), currLocation.getStorename(), hashname, "","",range, "","", currLocation.isChecksum(),currLocation.isChecksumWarnOnly(),new HashMap<String, String>()));
        }
        for (CheckoutData currentRequest : rangeList)
        {
            ticket.addRequest(currentRequest);
        }
        //Send ticket
        responses =  FcsCommonFunctions.sendActionTicket(ticket,probeBackend,() -> new CheckinResponse());
        return responses;
    }
	
    // Sends the reference files of the list to the store's FCS location and returns the FCS answer
	public static String processRefFile(FcsAbstraction fcsa, String storeName,  String location, TicketParam params, List<FcsRefFileInfo> listRefFile) throws Exception
	{
		FcsCommonFunctions.setUpAuth(fcsa);

		ProbeBackend probeBackend = new ProbeBackend(fcsa, "RefFile");//Create the probe backend
		boolean bSuccessfull = false ;
		try
		{
			Logger.log("Entering processRefFile");
			probeBackend.setNbFile(listRefFile.size());

			LocationDef fromStore = fcsa.getLocationDef(location, storeName);
			//This service is not available if a filter is specified on the origin store
			if (!FcsResources.isNull(fromStore.getFilter()))
	           throw new FcsException("processRefFile service not available on store "+storeName+" because of its filter "+fromStore.getFilter());
						
			JobTicket ticket = FcsCommonFunctions.createTicket(fcsa, "refFile", params, fromStore, true);
			// Each reference file keeps its URL, correlation ID, filename and format and goes to
			// the same origin location.
			for(int i=0; i < listRefFile.size(); i++)
			{
			    FcsRefFileInfo fcsRefFileInfo  = listRefFile.get(i);
				RefFileData refFileData = new RefFileData(fromStore.getName(), fromStore.getStorename(), fcsRefFileInfo.getUrl(),fcsRefFileInfo.getCorelationID(),fcsRefFileInfo.getFilename(),fcsRefFileInfo.getFormat());
				ticket.addRequest(refFileData);
			}
			String transferURL = FcsCommonFunctions.sendActionTicketSimple(ticket,probeBackend);
			bSuccessfull = true ;
			return transferURL;
		}
		finally
		{
			probeBackend.end(bSuccessfull);
		}

	}

    public static void processMergeFile(FcsAbstraction fcsa,List<LogicalFile> logicalChunks,LogicalFile logicalMerged) throws Exception
    {
		FcsCommonFunctions.setUpAuth(fcsa);

    	ProbeBackend probeBackend = new ProbeBackend(fcsa, "MergeFile");//Create the probe backend
		boolean bSuccessfull = false ;
		try
		{
			Logger.log("Entering processMergeFile");
	        probeBackend.setNbFile(logicalChunks.size());//Store statistics

	        //Get all the bit at all request from the checkout
	        FcsCheckoutOptions checkoutOptions = new FcsCheckoutOptions();
	        checkoutOptions.outFileName = logicalMerged.name;
	        List<FcsTicketWrapper> tickets = FcsCheckoutHandler.processCheckout(fcsa,checkoutOptions,logicalChunks);
            // Chunks must all come from one store, which is checked both by ticket count and by
            // location count.
            if (tickets.size() > 1)throw new Exception("processMergeFile, input files must be from same store");

            FcsTicketWrapper checkoutTicket = tickets.get(0);
            Collection<LocationDef> allLocations = checkoutOptions.locs;
            //Use the first to find the location where to put the target
            if (allLocations.size() > 1)throw new Exception("processMergeFile, input files must be from same store");
            
            
            //Pick a location which fulfill the merged file out of the input list.
	        LocationDef fileToMigrateLocation = allLocations.stream().findFirst().get();
	        List<LogicalFile> mergedFiles = new ArrayList<LogicalFile>();
	        // Creates a checkin ticket
	        mergedFiles.add(logicalMerged);
			// The merged file is checked in at the location that held the chunks. This passes the
			// location name as the override and the store name as the store.
			FcsTicketWrapper checkinTicket = FcsCheckinHandler.processCheckinStart(fcsa, fileToMigrateLocation.getStorename(), fileToMigrateLocation.getName(), true, new TicketParam(), mergedFiles);

			Map<String, String> fcsParams = new HashMap<String, String>();
			fcsParams.put(FcsClient.resolveFcsParam("checkoutTicket"),checkoutTicket.getExportString());
			fcsParams.put(FcsClient.resolveFcsParam("checkinTicket"),checkinTicket.getExportString());
			fcsParams.put(FcsClient.resolveFcsParam("zipStream"),Boolean.toString(false));

			// Get the mergeChunks URL
			String fcsService  = "checkoutAndCheckin";
			String checkinURL = checkoutTicket.getActionURL();
			checkinURL = FcsResources.setAction(checkinURL, fcsService);
			probeBackend.fcsStart();
			// One FCS call performs both the checkout of the chunks and the checkin of the merged
			// file, using the two exported tickets.
			String receipt = FcsClient.sendTicket(fcsService, null, checkinURL, null, fcsParams, null);
            probeBackend.fcsEnd();
            
			//Process checkin end
			FcsCheckinHandler.processCheckinEnd(fcsa,receipt);
			bSuccessfull = true ;
		}
		finally
		{
			probeBackend.end(bSuccessfull);//Register and compute metrics
		}
    }
    
}
