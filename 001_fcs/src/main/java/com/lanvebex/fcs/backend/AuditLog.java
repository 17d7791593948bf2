/*
 * Writes one audit record as a JSON string for an event that touches a list of logical files. The
 * record holds the event name, a millisecond timestamp, and the tenant and user when they are
 * known. Each file's extra details, taken from getAdditionalInfo, are turned from rows into
 * columns: one array per key, with one entry per file. The finished text goes to the abstraction's
 * auditLog.
 */
package com.lanvebex.fcs.backend;

import com.lanvebex.fcs.backend.model.LogicalFile;
import com.matrixone.fcs.common.FcsResources;

import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObjectBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class AuditLog {
	public static void log(FcsAbstraction abstraction,String event ,List<LogicalFile> lst) {
		
		JsonBuilderFactory factory = FcsResources.getBuilderFactory();
		// With no JSON builder factory available, the event is dropped quietly and nothing is
		// logged.
		if (factory==null) {return;}
        JsonObjectBuilder main = factory.createObjectBuilder();
        main.add("event", event);
        main.add("timestamp", System.currentTimeMillis());
        if ( abstraction.getTenant()!=null) {
      	  main.add("tenant", abstraction.getTenant());
        }
        if (abstraction.getUser()!=null) {
      	  main.add("user_id", abstraction.getUser());
        }
        JsonObjectBuilder data = factory.createObjectBuilder();
      List<Map<String,String>> infos = new ArrayList<>();
      // Holds the union of keys across all files, so every file gets a slot under every key.
      Map<String,JsonArrayBuilder> customized_keys = new HashMap<>();
      
      // build the list of infos for all logical
      for (LogicalFile l : lst) {
          Map<String, String> infos_tmp = abstraction.getAdditionalInfo(l);
          infos.add(infos_tmp);
          // add new keys (audited_through_separated_lists)
          for (Entry<String, String> e : infos_tmp.entrySet()) {
        	  JsonArrayBuilder arr = customized_keys.get(e.getKey());
        	  if (arr==null) {
        		  arr = factory.createArrayBuilder();
        		  customized_keys.put(e.getKey(), arr);
        	  }
          }
      }
      // populate the list of values (audited_through_separated_lists)
      for (Map<String, String> vals: infos) {
    	  // Array positions follow the order of lst. For example, {x:1} and {y:2} give
    	  // "x[]":["1",""] and "y[]":["","2"]; a key a file lacks gets an empty string.
    	  for (Entry<String, JsonArrayBuilder> e: customized_keys.entrySet()) {
    		  String val = vals.get(e.getKey());
    		  if (val == null) {val = "";}
    			  e.getValue().add(val);
    	  }
      }
      // Each array is added to data once filled, since adding a builder builds it at once.
      for (Entry<String, JsonArrayBuilder> e: customized_keys.entrySet()) {
    	  // With an empty file list, data stays an empty object.
    	  data.add(e.getKey()+"[]", e.getValue());
      }
        main.add("data",data);
        abstraction.auditLog(main.build().toString());
	}
}
