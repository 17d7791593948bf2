/*
 * Holds one storage location's settings as public fields with accessors and converts them into the
 * FCS library's Location with asFCSLoc. When a Store object is attached, the store name, filter,
 * replication trigger and replicated flag come from it. Without one, the deprecated store field,
 * filterImplClass, null and true are used instead. Defaults are the "file" protocol, checksum on,
 * and empty description, params and prefix.
 */
package com.lanvebex.fcs.backend;

import com.matrixone.fcs.common.FcsException;

import java.util.ArrayList;
import java.util.List;

public class LocationDef {
	
	@Deprecated
	public String store;
	@Deprecated
	public List<String> sites = new ArrayList<String>();
	private Store storeobject;
	private int id;
	public String deleteTrigger;
	public String name;
	public String description="";
	public String path;
	public String protocol="file";
	public String params = "";
	public String prefix = "";
	public String url;
	public String hostName;
	public String ftpUser;
	public String ftpPassword;
	public String port;
	public boolean isExternal;
	public String externalClassName;
	public String filterImplClass;
	public boolean isFileInFile;
	public boolean checksum=true;
	public boolean checksumwarnonly;
	
	/**
	 * Builds the FCS Location from the getters, so the store name and filter follow the attached
	 * Store when there is one. Every other setting is copied across as it stands.
	 */
	public com.matrixone.fcs.fcs.Location asFCSLoc() throws FcsException{
		com.matrixone.fcs.fcs.Location result=new com.matrixone.fcs.fcs.Location(getName(),getStorename(),getPath(),getProtocol(),getURL(),getParams(),getPrefix());
		result.setHostName(getHostName());
		result.setFtpUser(getFtpUser());
		result.setFtpPassword(getFtpPassword());
		result.setPort(getPort());
		result.setExternal(isExternal());
		result.setExternalClassName(getExternalClassName());
		result.setFilterImplClass(getFilter());
		result.setFileInFile(isFileInFile());
		result.setChecksum(isChecksum());
		result.setChecksumwarnonly(isChecksumwarnonly());
		return result;
		
	}

	public Store getStore() { return storeobject;}

	public String getDeleteTrigger() { return deleteTrigger;}

	public void setDeleteTrigger(String trigger) { deleteTrigger=trigger;}

	public boolean isExternal() { return isExternal ;}

	public boolean isChecksum() { return checksum ;}

	public String getURL() { return url ;}
	public String getProtocol() { return protocol ;}

	public String getPath() { return path ;}
	public String getName() { return name ;}

	/**
	 * The attached Store's name takes priority over the plain store field.
	 */
	public String getStorename() { return (storeobject!=null ? storeobject.getName(): store) ;}

	public void setStore(Store store) { this.storeobject=store;}
	public List<String> getSites(FcsAbstraction lab) { return sites;}
	public void setSites(List<String> sites) { this.sites=sites;}
	public void addSite(String site) { this.sites.add(site);}

	/**
	 * Without a Store there is no replication trigger, so this returns null.
	 */
	public String getReplicationTrigger() {
	    return (storeobject!=null ? storeobject.getReplicationTrigger(): null) ;}
	public String getPrefix() { return prefix;}
	public String getParams() { return params;}
	/**
	 * Has no effect when no Store is attached.
	 */
	public void setReplicated(boolean what) {
	    if(storeobject!=null) storeobject.setReplicated(what);
	}
	/**
	 * Reports replicated when no Store is attached.
	 */
	public boolean isReplicated() { return (storeobject!=null ? storeobject.isReplicated(): true) ;}

	public String getHostName() {
		return hostName;
	}
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}
	public String getFtpUser() {
		return ftpUser;
	}
	public void setFtpUser(String ftpUser) {
		this.ftpUser = ftpUser;
	}
	public String getFtpPassword() {
		return ftpPassword;
	}
	public void setFtpPassword(String ftpPassword) {
		this.ftpPassword = ftpPassword;
	}
	public String getPort() {
		return port;
	}
	public void setPort(String port) {
		this.port = port;
	}
	public String getExternalClassName() {
		return externalClassName;
	}
	public void setExternalClassName(String externalClassName) {
		this.externalClassName = externalClassName;
	}
	
	public void setExternal(boolean isExternal) {
		this.isExternal = isExternal;
	}
	public boolean isFileInFile() {
		return isFileInFile;
	}
	public void setFileInFile(boolean isFileInFile) {
		this.isFileInFile = isFileInFile;
	}
	

	public boolean isChecksumwarnonly() {
		return checksumwarnonly;
	}
	public void setChecksumwarnonly(boolean checksumwarnonly) {
		this.checksumwarnonly = checksumwarnonly;
	}
	public void setChecksum(boolean checksum) {
		this.checksum = checksum;
	}
	
	/**
	 * Like the store name, the filter comes from the Store when one is attached.
	 */
	public String getFilter() {
		return storeobject != null?storeobject.getFilter():filterImplClass;
	}
	
	public void setPath(String path) {
		this.path = path;
	}
	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}
	public void setParams(String params) {
		this.params = params;
	}
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}
	public void setURL(String url) {
		this.url = url;
	}

	public boolean isChecksumWarnOnly() {
		return checksumwarnonly;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
	public void setName(String name) {
		this.name = name;
	}
}
