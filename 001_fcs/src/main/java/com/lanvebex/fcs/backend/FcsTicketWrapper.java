/*
 * Carries either an FCS job ticket's export string and action URL or a list of logical files to
 * sync. The file-list constructor leaves the export string null, which is how isSyncNeeded tells
 * the two apart.
 */
package com.lanvebex.fcs.backend;

import com.lanvebex.fcs.backend.model.LogicalFile;
import com.matrixone.fcs.common.FcsException;
import com.matrixone.fcs.common.JobTicket;
import com.matrixone.fcs.common.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FcsTicketWrapper implements Serializable{

	private String _exportString;
	private String _actionURL;
	private ArrayList<LogicalFile> fileToSync;
	
	/**
	 * Copies only the export string and action URL, so the file list stays null.
	 */
	public FcsTicketWrapper(JobTicket ticket) throws FcsException{
		Logger.log("MCS Returning ticket: ");
		_exportString = ticket.getExportStr();
		_actionURL = ticket.getActionURL();
	}

	public FcsTicketWrapper(ArrayList<LogicalFile> fileToSync) {
		this.fileToSync=fileToSync;
	}

	public String getActionURL() {
		return _actionURL;
	}
	
	public String getExportString() {
		return _exportString;
	}
	
	public void setActionURL(String actionURL){
	    _actionURL = actionURL;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("URL: ");
		sb.append(_actionURL);
		sb.append("\n");
		sb.append("Export String: ");
		sb.append(_exportString);
		return sb.toString();
	}

	public boolean isSyncNeeded() {
		return _exportString==null;
	}

	public List<LogicalFile> getFilesToSync() {
		return fileToSync;
	}
	
}
