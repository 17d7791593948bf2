/*
 * Describes a file store by name and id, with public, mostly deprecated fields holding connection,
 * replication, checksum and delete-trigger settings. asLocationDef copies those settings into a
 * LocationDef so that a store can be handled as a location.
 */
package com.lanvebex.fcs.backend;

public class Store
{
    @Deprecated
    public String   name; 
    @Deprecated
    public String   description;
    
    @Deprecated
    public boolean  isReplicated;
    @Deprecated
    public String   replicationTrigger;

    /**
     * Defaults are protocol "file" with empty params and prefix; the other strings start as null.
     */
    @Deprecated
    public String   protocol = "file";
    @Deprecated
    public String   params   = "";
    @Deprecated
    public String   prefix   = "";

    @Deprecated
    public String   url;
    @Deprecated
    public String   hostName;
    @Deprecated
    public String   ftpUser;
    @Deprecated
    public String   ftpPassword;
    @Deprecated
    public String   port;
    @Deprecated
    public boolean  isExternal;
    @Deprecated
    public String   externalClassName;
    @Deprecated
    public String   filterImplClass;
    @Deprecated
    public boolean  isFileInFile;
    /**
     * Checksums are on by default, and a checksum failure is not reduced to a warning.
     */
    @Deprecated
    public boolean  checksum           = true;
    @Deprecated
    public boolean  checksumwarnonly   = false;
    @Deprecated
    public String deleteTrigger;
    

    /**
     * Kept apart from name and not copied by asLocationDef; it is 0 until setId is called.
     */
    private int       id;

    public Store(String name)
    {
    	this.name=name;
    }
    /**
     * Leaves every field at its default, including a null name.
     */
    public Store()
    {
    	
    }
    
    /**
     * Builds a new LocationDef on each call. The location name and its store are both set to this
     * store's name, so store "docs" gives location "docs" in store "docs". isReplicated,
     * replicationTrigger and id are not copied.
     */
    @Deprecated
    public LocationDef asLocationDef() {
    	LocationDef ld=new LocationDef();
    	ld.name=name;
    	// path is declared further down the class but is copied like the other fields.
    	ld.path=path;
    	ld.protocol=protocol;
    	ld.params=params;
    	ld.prefix=prefix;
    	ld.description=description;
    	ld.url=url;
    	ld.hostName=hostName;
    	ld.ftpUser=ftpUser;
    	ld.port=port;
    	ld.ftpPassword=ftpPassword;
    	ld.isExternal=isExternal;
    	ld.externalClassName=externalClassName;
    	ld.filterImplClass=filterImplClass;
    	ld.isFileInFile=isFileInFile;
    	ld.checksum=checksum;
    	ld.checksumwarnonly=checksumwarnonly;
    	ld.deleteTrigger=deleteTrigger;
    	ld.store=name;

    	return ld;
    }

    public void setName(String name)
    {
        this.name = name;
    }
    
    public String getName()
    {
        return name;
    }

    public boolean isReplicated()
    {
        return isReplicated;
    }

    public String getReplicationTrigger()
    {
        return replicationTrigger;
    }
    public void setReplicated(boolean isReplicated)
    {
        this.isReplicated = isReplicated;
    }

    /**
     * The filter accessors read and write filterImplClass, the same field that asLocationDef
     * copies.
     */
    public String getFilter()
    {
        return filterImplClass;
    }

    public void setFilter(String filterImplClass)
    {
        this.filterImplClass = filterImplClass;
    }
    public void setReplicationTrigger(String trigger)
    {
        this.replicationTrigger=trigger;
    }
    
    @Deprecated
    public String path;
    @Deprecated
    public String getPath()
    {
        return path;
    }
    
    @Deprecated
    public String getProtocol()
    {
        return protocol;
    }
    @Deprecated
    public String getDeleteTrigger()
    {
        return deleteTrigger;
    }
    @Deprecated
    public void setDeleteTrigger(String deleteTrigger)
    {
        this.deleteTrigger=deleteTrigger;
    }
    
    @Deprecated
    public boolean isChecksum() {
        return checksum;
    }

    @Deprecated
    public boolean isChecksumWarnOnly() {
        return checksumwarnonly;
    }

    @Deprecated
    public String getURL() {
        return url;
    }

    @Deprecated
    public boolean isExternal() {
        return isExternal;
    }
    public String getDescription()
    {
        return description;
    }

    @Deprecated
    public String getPrefix()
    {
        return prefix;
    }

    @Deprecated
    public String getParams()
    {
        return params;
    }
    @Deprecated
    public void setURL(String url)
    {
        this.url = url;
    }
    @Deprecated
    public void setPath(String path)
    {
        this.path = path;
    }
    @Deprecated
    public void setPrefix(String prefix)
    {
        this.prefix = prefix;
    }
    @Deprecated
    public void setProtocol(String protocol)
    {
        this.protocol = protocol;
    }
    @Deprecated
    public void setParams(String params)
    {
        this.params = params;
    }
    public int getId()
    {
        return this.id;
    }
    public void setId(int id)
    {
        this.id=id;
    }
}
