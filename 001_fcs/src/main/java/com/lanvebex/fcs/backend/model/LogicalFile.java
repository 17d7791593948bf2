/*
 * Abstract base for a logical file record, held in public fields: name, store, checksum, size,
 * identifiers, overrides and an optional byte range. String forms, checkin data and copies are all
 * derived from these fields.
 */
package com.lanvebex.fcs.backend.model;

import com.lanvebex.fcs.backend.FcsCheckinElement;
import com.matrixone.fcs.common.CheckinData;
import com.matrixone.fcs.common.FcsResources;

import java.util.HashMap;
import java.util.Map;

/**
 * Base model of logical file
 */
public abstract class LogicalFile implements Comparable<LogicalFile>, Cloneable {
	public String name;
	public String store;
	public String checksum;
	public long size;
	@Deprecated
	public Map<String, PhysicalFile> physicals = new HashMap<>(1);
	public String fileID;
	public String corelationID;
	public String locationOverride;
	public String path;
	public String fileNameOverride;
	public Long rangeStart;
	public Long rangeEnd;

	@Override
	public String toString() {
		return toLightString();
	}

	public String toLightString() {
	    // The correlation id is appended only when FcsResources.isNull reports it as set.
	    return "LogicalFile: " + this.name + " in " + this.store + " of size " + this.size + (FcsResources.isNull(this.corelationID) ? "" : (" with corelationId " + this.corelationID)) + " and fileid " + this.fileID;
	}

	public String getId() {
		return "";
	}

	public CheckinData getCheckinData(boolean checksum, Map<String,String> additionalInfo, FcsCheckinElement parent) {
        // The boolean checksum parameter shadows the field, so the flag is passed rather than the
        // stored sum; parent must be non-null.
        return new CheckinData(locationOverride, store, corelationID, name, checksum, additionalInfo, parent.isValidateMediaType(),
                parent.getExtensionWhiteList(), parent.getExtensionBlackList(), parent.isValidateMediaTypeWarnOnly());
	}

    /**
     * clone of the logical file
     *
     * @return copy will be cloned object
     * @throws CloneNotSupportedException
     */
	public LogicalFile copy() throws CloneNotSupportedException {
		// Unless a subclass overrides clone, Object.clone copies fields shallowly, so the copy
		// shares the physicals map with the original.
		return (LogicalFile) this.clone();
	}

	public PhysicalFile newPhysical() {
	    return new PhysicalFile();
	}

}
