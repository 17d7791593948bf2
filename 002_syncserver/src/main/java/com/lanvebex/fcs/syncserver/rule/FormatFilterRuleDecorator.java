/*
 * Restricts a copied rule to a list of formats, which is passed to the service's iterator. The
 * list keeps only non-null entries that are not blank after trimming. If formats is null, _formats
 * stays null and the iterator gets null, as in the base rule.
 */
package com.lanvebex.fcs.syncserver.rule;

import com.lanvebex.fcs.backend.model.LogicalFile;
import com.lanvebex.fcs.syncserver.FcsSyncServerAbstraction;

import java.util.ArrayList;
import java.util.Iterator;

public class FormatFilterRuleDecorator extends FCSSyncRule {

	private ArrayList<String>  _formats;
	public FormatFilterRuleDecorator(FCSSyncRule rule,ArrayList<String> formats){
		super(rule);
		if(null!=formats){
			this._formats=new ArrayList<String>(formats.size()*2+3);
	        for(int i = 0;i<formats.size();i++)
	        {
	        	String str=formats.get(i);
	            // Entries such as null or "  " are dropped, but kept entries are stored untrimmed.
	            if(null!=str && str.trim().length()>0){
	            	 _formats.add(str);
	            }	           	
	        }							
		}
	}

	public Iterator<LogicalFile> getIterator(FcsSyncServerAbstraction bussvc) throws Exception {
		return bussvc.getLogicalFileIterator(_formats,this.getFlow());
	}

	@Override
	public String toLogString() {
		return super.toLogString()+" filter format filter ";
	}

}
