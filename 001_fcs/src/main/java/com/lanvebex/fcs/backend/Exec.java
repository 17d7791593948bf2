/*
 * Lists the backend operations for managing sites, locations, stores and tenants, and for getting
 * a working abstraction.
 */
package com.lanvebex.fcs.backend;

import com.lanvebex.fcs.backend.model.LogicalFile;

import java.util.List;

public interface Exec {
 FcsAbstraction getAbstraction() throws Exception ;
 default   FcsAbstraction getAbstraction(Tenant tenant) throws Exception {return null;}
 
 default  void setCentralSite(FcsAbstraction abstraction,Site site) throws Exception {}
 /**
  * The two-argument addSite and modSite pass to the one-argument forms and drop the abstraction,
  * so an implementation need only supply those.
  */
 default  void addSite(FcsAbstraction abstraction,Site site) throws Exception {addSite(site);}
 void addSite(Site site) throws Exception ;
 default  void modSite(FcsAbstraction abstraction,Site site) throws Exception {modSite(site);}
 void modSite(Site site) throws Exception ;
 
 
 String getDynamicUrl(String locationUrl) throws Exception ;
 void add(FcsAbstraction abstraction, LocationDef location) throws Exception ;
 void mod(FcsAbstraction abstraction, LocationDef location, boolean allowzone) throws Exception ;
 String getPodID() throws Exception ;
 
 default void modStore(FcsAbstraction abstraction,Store store) throws Exception  {}
 /**
  * The defaults here do nothing or return null or false, so callers must expect null from
  * getLogicalForProbe, getRefFile, listTenant and getAbstraction(Tenant) unless these are
  * overridden.
  */
 default LogicalFile getLogicalForProbe(FcsAbstraction abstraction ) throws Exception {return null;}
 default LogicalFile getRefFile(FcsAbstraction abstraction , String name) throws Exception {return null;}
 /**
  * Joins with an underscore, so "paris" and "01" give "paris_01".
  */
 default String getLocationName(String prefix , String suffix) {return prefix + "_" + suffix;}
 default List<Tenant> listTenant() throws Exception {return null;}
 default boolean bypassweekly() throws Exception {return false;}
}
