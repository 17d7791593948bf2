/*
 * Streams business object ids through the BusIDIterator contract, from a query over vaults
 * matching * for the given where clause and type. The query is opened in the constructor, and its
 * iterator is closed as soon as hasNext finds no more rows.
 */
package com.lanvebex.fcs.syncserver.filemdaccess;

import com.matrixone.fcs.common.plugins.BusIDIterator;

import matrix.db.Context;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class QueryBusIDIterator implements BusIDIterator {
	private QueryIterator queryIter;
	public QueryBusIDIterator(Context ctx, String queryWhere,String queryType, short theBatchSize) throws MatrixException{

		Query xmlRequestQuery = new Query();
		xmlRequestQuery.open(ctx);
		xmlRequestQuery.setVaultPattern("*");
		xmlRequestQuery.setWhereExpression(queryWhere);
		xmlRequestQuery.setBusinessObjectType(queryType);
		StringList selects = new StringList(new String[] {"id"});	  
		queryIter = xmlRequestQuery.getIterator(ctx,selects,theBatchSize,new StringList("+ID"));
	}

	@Override
	public boolean hasNext() throws Exception {
		boolean hasNext=false;
		hasNext=queryIter.hasNext();
		// Because the iterator is closed here, getNext must not be called after hasNext has
		// returned false.
		if(hasNext==false)
			queryIter.close();
		return hasNext;
	}

	@Override
	public String getNext() throws Exception {
		return queryIter.next().getSelectData("id");

	}

}
