// Stand-in for the vendor FCS client library: the job an FCS is asked to run, exported as XML.
package com.matrixone.fcs.common;

import com.matrixone.fcs.copy.FcsXMLUtils;
import com.matrixone.fcs.fcs.Location;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class JobTicket {
	private String action;
	private final MCSInfo mcsInfo = new MCSInfo();
	private boolean debug;
	private String mcsUrl;
	private String fcsUrl;
	private final List<Location> locations = new ArrayList<>();
	private final List<RequestData> requests = new ArrayList<>();
	private String outputFileName;
	private String streamHandlerType;
	private long totalTransferBytes;
	private int fileCount;
	private boolean ckSumChk;

	public JobTicket() {
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getAction() {
		return action;
	}

	public MCSInfo getMCSInfo() {
		return mcsInfo;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public void setMCSUrl(String mcsUrl) {
		this.mcsUrl = mcsUrl;
	}

	public void setFcsURL(String fcsUrl) {
		this.fcsUrl = fcsUrl;
	}

	public String getFcsURL() {
		return fcsUrl;
	}

	/** A location already in the ticket (same name and store) is not added twice. */
	public void addLocation(Location location) {
		for (Location l : locations) {
			if (l.getName().equals(location.getName()) && l.getStore().equals(location.getStore())) {
				return;
			}
		}
		locations.add(location);
	}

	public void addRequest(RequestData request) {
		requests.add(request);
	}

	public void setOutputFileName(String outputFileName) {
		this.outputFileName = outputFileName;
	}

	public void setStreamHandlerType(String type) {
		this.streamHandlerType = type;
	}

	public void setTotalTransferBytes(long bytes) {
		this.totalTransferBytes = bytes;
	}

	public long getTotalTransferBytes() {
		return totalTransferBytes;
	}

	public void setFileCount(int count) {
		this.fileCount = count;
	}

	public int getFileCount() {
		return fileCount;
	}

	public void addCKSumCHK(boolean check) {
		this.ckSumChk = check;
	}

	/** The URL of the ticket's action on its FCS, null without an FCS URL. */
	public String getActionURL() {
		return FcsResources.setAction(fcsUrl, action);
	}

	public String getExportStr() throws FcsException {
		if (FcsResources.isNull(action)) {
			throw new FcsException("A ticket needs an action");
		}
		Document doc = FcsXMLUtils.newDocument();
		Element root = doc.createElement("jobTicket");
		doc.appendChild(root);
		root.setAttribute("action", action);
		FcsXMLUtils.setElementValue(root, "fcsURL", fcsUrl);
		FcsXMLUtils.setElementValue(root, "mcsURL", mcsUrl);
		FcsXMLUtils.setElementValue(root, "debug", debug);
		FcsXMLUtils.setElementValue(root, "outputFileName", outputFileName);
		FcsXMLUtils.setElementValue(root, "streamHandlerType", streamHandlerType);
		FcsXMLUtils.setElementValue(root, "totalTransferBytes", totalTransferBytes);
		FcsXMLUtils.setElementValue(root, "fileCount", fileCount);
		FcsXMLUtils.setElementValue(root, "ckSumChk", ckSumChk);
		mcsInfo.export(root);
		Element locs = doc.createElement("locations");
		root.appendChild(locs);
		for (Location l : locations) {
			l.export(locs);
		}
		Element reqs = doc.createElement("requests");
		root.appendChild(reqs);
		for (RequestData r : requests) {
			r.export(reqs);
		}
		return FcsXMLUtils.toString(root, false);
	}
}
