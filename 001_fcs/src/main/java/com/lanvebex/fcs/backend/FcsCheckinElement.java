/*
 * Holds one logical file to check in together with its validation options: the media type check,
 * warn-only mode, and allowed and blocked extension lists. Setters return this so options can be
 * chained, as in new
 * FcsCheckinElement(file).setValidatemediatype(true).setExtensionBlackList(list). Flags default to
 * false and the lists stay null until set.
 */
package com.lanvebex.fcs.backend;

import com.lanvebex.fcs.backend.model.LogicalFile;

import java.util.List;

public class FcsCheckinElement{
	private LogicalFile logicalfile;
	private boolean validatemediatype;
	/**
	 * When true, a media type mismatch is meant to be reported as a warning rather than a failure;
	 * this is only read back through isValidateMediaTypeWarnOnly.
	 */
	private boolean validateMediaTypeWarnOnly;
	private List<String> extensionWhiteList;
	private List<String> extensionBlackList;
	public FcsCheckinElement(LogicalFile logicalfile) {
		super();
		this.logicalfile = logicalfile;
	}
	public boolean isValidateMediaType() {
		return validatemediatype;
	}
	public List<String> getExtensionBlackList() {
		return extensionBlackList;
	}
	public List<String> getExtensionWhiteList() {
		return extensionWhiteList;
	}
	public LogicalFile getLogicalfile() {
		return logicalfile;
	}
	public FcsCheckinElement setValidatemediatype(boolean validatemediatype) {
		this.validatemediatype = validatemediatype;
		return this;
	}
	public FcsCheckinElement setExtensionWhiteList(List<String> extensionWhiteList) {
		this.extensionWhiteList = extensionWhiteList;
		return this;
	}
	public FcsCheckinElement setExtensionBlackList(List<String> extensionBlackList) {
		this.extensionBlackList = extensionBlackList;
		return this;
	}
	
	public FcsCheckinElement setLogicalfile(LogicalFile logicalfile) {
		this.logicalfile = logicalfile;
		return this;
	}
	public boolean isValidateMediaTypeWarnOnly() {
		return validateMediaTypeWarnOnly;
	}
	public FcsCheckinElement setValidateMediaTypeWarnOnly(boolean validateMediaTypeWarnOnly) {
		this.validateMediaTypeWarnOnly = validateMediaTypeWarnOnly;
		return this;
	}
	
	
	
}
