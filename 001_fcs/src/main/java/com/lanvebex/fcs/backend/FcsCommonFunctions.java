package com.lanvebex.fcs.backend;

import com.lanvebex.fcs.backend.model.LogicalFile;
import com.lanvebex.fcs.backend.model.PhysicalFile;
import com.matrixone.client.fcs.FcsClient;
import com.matrixone.fcs.common.EmptyResponse;
import com.matrixone.fcs.common.ExecData;
import com.matrixone.fcs.common.ExecResponse;
import com.matrixone.fcs.common.FcsResources;
import com.matrixone.fcs.common.FcsSecurity;
import com.matrixone.fcs.common.JobReceipt;
import com.matrixone.fcs.common.JobTicket;
import com.matrixone.fcs.common.LinkDirData;
import com.matrixone.fcs.common.Logger;
import com.matrixone.fcs.common.MCSInfo;
import com.matrixone.fcs.common.PortabilityUtils;
import com.matrixone.fcs.common.RequestResponse;
import com.matrixone.fcs.fcs.ExecParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

public class FcsCommonFunctions {

	public static class DiskSpaceStatus {
		public long size;
		public long available;
		public String geo;

		public DiskSpaceStatus(long size, long available, String geo) {
			super();
			this.size = size;
			// Free space as last reported, in the same unit as size. The geo value is kept as
			// given.
			this.available = available;
			this.geo = geo;
		}

	}

	/**
	 * Set once by the first setUpAuth call, and never reset. Its being non-null means
	 * authentication has already been set up.
	 */
	private static String installPath = null;;
	/**
	 * Read outside the lock in isCompressedFile as a fast path. It is set to true once the extra
	 * extensions are added, or their loading failed, so a failure is never retried.
	 */
	private static volatile boolean additionnalCompressedExtensionLoaded = false;
	private static HashSet<String> _fcsNativeExtensionHash = null;
	private static String SERVLET_PATH;
	static {
		// All entries are lowercase because isCompressedFile lowercases the extension before the
		// lookup. An uppercase entry added here would never match.
		String[] knownCompressedExtension = new String[] { "gz","tgz" /*.tar.gz*/
															,"zip","rar"
															,"z", "bz","bz2","tbz" /*bzip2*/
															,"png","gif","jpg","tif"							/*image*/
															,"mp4", "mpg", "avi", "wmv"							/*video*/
															,"aac", "mp3", "mpa", "wma"							/*sound*/
														  };
		_fcsNativeExtensionHash =  new HashSet<String>(knownCompressedExtension.length);
		for(int index = 0 ; index < knownCompressedExtension.length ; index++) {
			String extension = knownCompressedExtension[index];
			_fcsNativeExtensionHash.add(extension);
		}
		// buildURL strips the leading slashes from this value and then joins it with a single "/".
		SERVLET_PATH="/servlet/fcs";
	}

	/**
	 * Only the first caller's install path is used. Later calls with another FcsAbstraction do
	 * nothing.
	 */
	public static synchronized void setUpAuth(FcsAbstraction fcsAbstraction) {
		if (installPath == null) {
			installPath = fcsAbstraction.getInstallPath();
			PortabilityUtils.setUpAuth(installPath);
		}
	}

	public static JobTicket createTicketForThick(FcsAbstraction fcsAbstraction, String action, LocationDef locationDef)
			throws Exception {
		return createTicket(fcsAbstraction, action, new TicketParam(), locationDef, true);
	}

	protected static JobTicket createTicketForReplication(FcsAbstraction fcsAbstraction, String action,
			TicketParam tparam, LocationDef requestedLocationDef, String ownerLocationUrl) throws Exception {
		return createTicket(fcsAbstraction, action, tparam, requestedLocationDef, true, ownerLocationUrl);
	}

	/**
	 * Creates a ticket that can be sent to FCS
	 * 
	 * @param action               Name of the action / servlet to be called on the FCS
	 * @param tparam               Parameters relative to the action
	 * @param requestedLocationDef Location definition the ticket is built for
	 * @param thickTicket          true if ticket is used by the thick client, false
	 *                             otherwise
	 * @return a JobTicket built from the parameters and some information from
	 *         requestedLocationDef
	 * @throws Exception
	 */
	public static JobTicket createTicket(FcsAbstraction fcsAbstraction, String action, TicketParam tparam,
			LocationDef requestedLocationDef, boolean thickTicket) throws Exception {
		return createTicket(fcsAbstraction, action, tparam, requestedLocationDef, thickTicket, null);
	}

	/**
	 * When tparam is null, an empty TicketParam is used in its place. The ownerLocationUrl passed
	 * in is only a hint to getURL, and the result replaces it as the ticket's FCS URL.
	 */
	private static JobTicket createTicket(FcsAbstraction fcsAbstraction, String action, TicketParam tparam,
			LocationDef requestedLocationDef, boolean thickTicket, String ownerLocationUrl) throws Exception {
		if (tparam == null)
			tparam = new TicketParam();
		JobTicket bt = new JobTicket();
		bt.setAction(action);
		MCSInfo mcsInfo = bt.getMCSInfo();
		if (fcsAbstraction.isMultiTenant()) {
			String utenant = fcsAbstraction.getTenant();
			// A missing tenant becomes "global" so MCSInfo never gets a null tenant. The tenant
			// uid is only set when a real tenant name exists.
			if (FcsResources.isNull(utenant)) {
				utenant = "global";
			} else {
				mcsInfo.setTenantUid(fcsAbstraction.getTenantUid());
			}
			mcsInfo.setTenant(utenant); // Never allow to create a MCSInfo.setContext(null)
		}
		String mcsUrl = null;
		mcsInfo.setContextConnect(getContextConnect(tparam));
		mcsInfo.setUserName(fcsAbstraction.getUser());
		mcsInfo.setURL(tparam.getUrl());
		mcsInfo.setTargetPage(tparam.getTargetPage());
		mcsInfo.setProcessingPage(tparam.getProcessingPage());
		mcsInfo.setErrorPage(tparam.getErrorPage());
		mcsInfo.setAdmTenant(FcsSecurity.getExtra("AdmTenant"));

		bt.setDebug(FcsResources.getDebug());
		// The explicit context connect from tparam takes priority over the metadata URL as the MCS
		// URL.
		mcsUrl = tparam.getContextConnect();
		if (FcsResources.isNull(mcsUrl)) {
			mcsUrl = fcsAbstraction.getMetadaURL();
		}
		bt.setMCSUrl(mcsUrl);
		ownerLocationUrl = fcsAbstraction.getURL(action, thickTicket, ownerLocationUrl, requestedLocationDef,
				getContextConnect(tparam));
		bt.setFcsURL(ownerLocationUrl);
		// requestedLocationDef must be non-null. Each ticket is bound to exactly this one
		// location.
		bt.addLocation(requestedLocationDef.asFCSLoc());
		return bt;
	}

	/**
	 * Initializes the selected FCS and wait for the request execution. This method
	 * does not call beginTransaction or commitTransaction.
	 * 
	 * @param ticket    the FCSTicket that holds action name, parameters, objects to
	 *                  act on...
	 * @param probebe   the back end associated to the current MCS server, used to
	 *                  store each and every hit.
	 * @param response  a Supplier to a new RequestResponse class suitable for the
	 *                  ticket action
	 * 
	 * @return if the request is synchronous(response != null), a List of the
	 *         responses returned by a specific FCS For asynchronous action => null.
	 **/
	public static <T extends RequestResponse> List<T> sendActionTicket(JobTicket ticket, ProbeBackend probebe,
			Supplier<T> response) throws Exception {

		// The ticket is always sent, even when response is null. For asynchronous actions the
		// reply is simply not parsed.
		String reply = sendActionTicketSimple(ticket, probebe);

		if (response != null) {
			JobReceipt<T> receipts = new JobReceipt<>(reply, response);
			return receipts.getResponses();
		}
		return null;
	}

	/**
	 * Sends a request to an FCS and records the hit in MCS.
	 * 
	 * @param ticket  the request itself
	 * @param probebe the back end associated to the MCS server
	 * @return the raw answer from FCS
	 * @throws Exception
	 */
	public static String sendActionTicketSimple(JobTicket ticket, ProbeBackend probebe) throws Exception {
		String toFcsData = ticket.getExportStr();
		String requestUrl = ticket.getActionURL();
		String contextConnect = ticket.getMCSInfo().getContextConnect();
		// When the action URL is under the context connect URL, the request URL is dropped.
		// FcsClient then targets the context connect passed as the last argument instead.
		if (contextConnect != null && requestUrl != null && !"".equals(contextConnect)
				&& requestUrl.startsWith(contextConnect)) {
			requestUrl = null;
		}

		// fcsEnd is skipped if sendTicket throws, so the probe timing stays open on failure.
		probebe.fcsStart();
		String reply = FcsClient.sendTicket(ticket.getAction(), toFcsData, requestUrl, ticket.getMCSInfo().getCookieString(),
				null, ticket.getMCSInfo().getContextConnect());		
		probebe.fcsEnd();

		return reply;
	}

	public static String getContextConnect(TicketParam tparam) {
		if (tparam == null)
			tparam = new TicketParam();
		// An empty string is turned into null so callers only need to test for null.
		String contextConnect = FcsResources.getContextConnect(tparam.getContextConnect());
		if ("".equals(contextConnect)) {
			contextConnect = null;
		}
		return contextConnect;
	}

	protected static String printableList(Iterable<? extends Object> bops) {
		return printableList(bops, false);
	}

	/**
	 * In multi-line mode every element, including the last, ends with "\n". In single-line mode
	 * elements are separated by ", ". An empty iterable gives "".
	 */
	protected static String printableList(Iterable<? extends Object> bops, boolean multiLines) {
		StringBuffer sb = new StringBuffer();
		boolean first = true;
		for (Object op : bops) {
			String strOp = op.toString();
			if (multiLines) {
				sb.append(strOp + "\n");
			} else {
				sb.append((first ? "" : ", ") + strOp);
			}
			first = false;
		}
		return sb.toString();
	}

	public static Object processRemoteExec(FcsAbstraction fcsAbstraction, ExecData remoteExecData, TicketParam tparam)
			throws Exception {
		ProbeBackend probe = new ProbeBackend(fcsAbstraction, "RemoteExec");

		boolean noError = false;
		try {
			String startingStore = remoteExecData.getStoreName();
			LocationDef requestedLocationDef = fcsAbstraction.getLocationDef(remoteExecData.getLocationName(),
					startingStore);

			JobTicket ticket = createTicket(fcsAbstraction, "exec", tparam, requestedLocationDef, true);
			ExecParams exeParams = remoteExecData.getInvocationParamsFromXML();

			String logMessage = "processRemoteExec: class: " + exeParams.getClassName() + ", constructor args: ";
			String[] args = exeParams.getConstructArgs();
			// A null constructor argument list still logs a ", " separator, so the log line keeps
			// its shape.
			if (null != args) {
				for (int i = 0; i < args.length; i++) {
					logMessage += args[i] + ", ";
				}
			} else {
				logMessage += ", ";
			}
			logMessage += "method: " + exeParams.getMethodName() + ", method args: ";
			args = exeParams.getMethodArgs();
			if (null != args) {
				for (int i = 0; i < args.length; i++) {
					if (i < (args.length - 1)) {
						logMessage += args[i] + ", ";
					} else {
						logMessage += args[i];
					}
				}
			}
			Logger.log(logMessage);

			ExecData data = new ExecData(requestedLocationDef.getName(), // start name
					requestedLocationDef.getStorename(), // start store name
					exeParams.getClassName(), // class
					exeParams.getConstructArgs(), // constructor args : [] or [arg1] or [arg1, arg2]
					exeParams.getMethodName(), // method name
					exeParams.getMethodArgs() // method args : [] or [arg1] or [arg1, arg2]
			);
			ticket.addRequest(data);

			List<ExecResponse> r = sendActionTicket(ticket, probe, () -> new ExecResponse());
			// Only the first response is used. An empty response list makes get(0) throw, and
			// probe.end then records an error.
			ExecResponse execResponse = r.get(0);
			noError = true;
			return execResponse.getReturnData();
		} finally {
			probe.end(noError);
		}
	}

	/**
	 * This function answers whether the current fcsAbstraction has initiated a
	 * beginTransaction.
	 */
	public static boolean inTransaction(FcsAbstraction fcsAbstraction) throws Exception {

		FcsAbstraction.TransactionType transactionstate = fcsAbstraction.getTransactionstate();
		return (transactionstate == FcsAbstraction.TransactionType.READ)
				|| (transactionstate == FcsAbstraction.TransactionType.UPDATE);
	}

	public static boolean inReadTransaction(FcsAbstraction fcsAbstraction) throws Exception {
		return fcsAbstraction.getTransactionstate() == FcsAbstraction.TransactionType.READ;
	}

	public static boolean inUpdateTransaction(FcsAbstraction fcsAbstraction) throws Exception {
		return fcsAbstraction.getTransactionstate() == FcsAbstraction.TransactionType.UPDATE;
	}

	public static List<CopyPair> checkAndGroupReplicationList(FcsAbstraction fcsAbstraction, List<LogicalFile> files,
			String locationOverride, ProbeBackend probe, boolean removeDuplicateSrc, boolean fastCheck)
			throws Exception {
		long replSize = 0;
		int nbRepl = 0;
		// The override is applied to the caller's LogicalFile objects in place, not to copies.
		for (LogicalFile lf : files) {
			if (!FcsResources.isNull(locationOverride)) {
				lf.locationOverride = locationOverride;
			}
		}
		// Parcourir la liste et vérifier la localisation des fichiers
		ArrayList<LogicalFile> sorted = new ArrayList<>(files);
		Collections.sort(sorted);
		List<CopyPair> allbps = fcsAbstraction.checkReplicationStatus(sorted, fastCheck);
		List<CopyPair> checkedPairs = new ArrayList<>();
		// Only the first pair seen for each source physical file is kept. Pairs are compared with
		// List.contains, so the equals method of PhysicalFile decides what counts as a duplicate.
		if (removeDuplicateSrc) {
			List<PhysicalFile> used = new ArrayList<>();

			for (CopyPair bp : allbps) {
				if (!used.contains(bp.srcfile)) {
					checkedPairs.add(bp);
					used.add(bp.srcfile);
				}
			}
			allbps = checkedPairs;
		}
		checkedPairs = new ArrayList<>();
		for (CopyPair bp : allbps) {
			// Pairs whose source already sits at the destination location override need no
			// transfer. They are excluded from the list and from the size and count totals.
			if (!bp.srcfile.location.equals(bp.destfile.locationOverride)) {
				replSize += bp.srcfile.logical.size;
				nbRepl++;
				checkedPairs.add(bp);
			}
		}
		probe.setReplicationSize(replSize);
		probe.setReplicationCount(nbRepl);
		return checkedPairs;
	}

	public static boolean isCompressedFile(FcsAbstraction fcsAbstraction, String pathfilename) throws Exception {
		// Double-checked loading of the configured extensions on first use. Only the first
		// FcsAbstraction to call this decides which extensions are added.
		if (!additionnalCompressedExtensionLoaded) {
			synchronized (FcsCommonFunctions.class) {
				if (!additionnalCompressedExtensionLoaded) {
					try {
						List<String> additionnalCompressedExtension = fcsAbstraction.getAlreadyCompressedExtensions();
						_fcsNativeExtensionHash.addAll(additionnalCompressedExtension);
					} finally {
						additionnalCompressedExtensionLoaded = true;
					}
				}
			}
		}
		if (null == pathfilename)
			return false;
		String fileExtension = null;
		int extensionIndex = pathfilename.lastIndexOf('.');
		// A name with no dot, or one that ends with a dot, counts as not compressed. For example,
		// "a.tar.gz" gives "gz", while "archive." gives false.
		if ((-1 == extensionIndex) || (extensionIndex + 1) >= pathfilename.length())
			return false;
		fileExtension = pathfilename.substring(extensionIndex + 1);
		if (fileExtension == null || fileExtension.trim().length() == 0)
			return false;
		fileExtension = fileExtension.toLowerCase(Locale.ENGLISH);
		if (_fcsNativeExtensionHash.contains(fileExtension)) {
			Logger.log("file " + pathfilename + " extension match already compressed format");
			return true;
		}
		return false;
	}

	public static void linkDir(FcsAbstraction fcsAbstraction, String storename, String directory) throws Exception {
		setUpAuth(fcsAbstraction);
		ProbeBackend probe = new ProbeBackend(fcsAbstraction, "linkDir");

		boolean noError = false;
		try {
			LocationDef requestedLocationDef = fcsAbstraction.getLocationDef(directory, storename);
			JobTicket ticket = createTicketForThick(fcsAbstraction, "link_dir", requestedLocationDef);
			LinkDirData data = new LinkDirData(directory, storename);
			ticket.addRequest(data);
			String reply = sendActionTicketSimple(ticket, probe);
			// The reply is parsed only so that an error reply surfaces as an exception. The parsed
			// result itself is discarded.
			new JobReceipt(reply, () -> new EmptyResponse());

			noError = true;
		} finally {
			probe.end(noError);
		}
	}

	public static String buildURL(String keepDomainOfThisURL, String storeURL) {

		if (storeURL == null || !storeURL.startsWith("http")) {
			if (storeURL != null && keepDomainOfThisURL != null && keepDomainOfThisURL.startsWith("http")) {
				storeURL = keepDomainOfThisURL + storeURL;
			} else {
				return null;
			}
		}

		String targetPage = SERVLET_PATH;
		String url = null;
		// Trailing slashes are trimmed so that the join below produces exactly one "/".
		while (storeURL != null && storeURL.endsWith("/")) {
			storeURL = storeURL.substring(0, storeURL.length() - 1);
		}
		while (targetPage != null && targetPage.startsWith("/")) {
			targetPage = targetPage.substring(1);
		}
		if (storeURL != null) {
			url = storeURL;
		}

		if (targetPage != null) {
			url = url + "/" + targetPage;
		}

		return url;
	}
}
