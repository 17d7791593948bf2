/*
 * Replaces the base rule's file listing with one built by a LogicalFileIteratorFactory. The
 * factory gets the service, a match list maximum of 200 and this rule's flow. The log string adds
 * the factory's toString inside angle brackets, after the base text.
 */
package com.lanvebex.fcs.syncserver.rule;

import com.lanvebex.fcs.backend.model.LogicalFile;
import com.lanvebex.fcs.syncserver.FcsSyncServerAbstraction;
import com.lanvebex.fcs.syncserver.xml.LogicalFileIteratorFactory;

import java.util.Iterator;

public class QueryRuleDecorator extends FCSSyncRule {

	private	static final short matchListMax=200;
	private LogicalFileIteratorFactory _iteratorFactory;

	public QueryRuleDecorator(FCSSyncRule rule,LogicalFileIteratorFactory iteratorFactory){
		super(rule);
		this._iteratorFactory=iteratorFactory;
	}



	public Iterator<LogicalFile> getIterator(FcsSyncServerAbstraction bussrv)throws Exception {
		return _iteratorFactory.getBusIDIterator(bussrv, matchListMax,this.getFlow());
	}

	@Override
	public String toLogString() {
		String s = super.toLogString();
		StringBuffer sb=new StringBuffer(50);
		sb.append(s);
		sb.append(" Query, <");
		sb.append(_iteratorFactory.toString());
		sb.append(">");
		return sb.toString();
	}
}
