/*
 * Holds a predicate and a type, and turns them on demand into a QueryBusIDIterator over the given
 * context.
 */
package com.lanvebex.fcs.syncserver.xml;

import com.lanvebex.fcs.syncserver.filemdaccess.QueryBusIDIterator;
import com.matrixone.fcs.common.plugins.BusIDIterator;

import matrix.db.Context;
import matrix.util.MatrixException;

public class BusIDIteratorFactory {

    final String ipredicate;
    final String iType;

    public BusIDIteratorFactory(String predicate, String type) {
        ipredicate = predicate;
        iType = type;
    }

    /**
     * Nulls are checked here rather than in the constructor, so a factory can be built with
     * missing values and fails only when an iterator is requested.
     */
    public BusIDIterator getBusIDIterator(Context ctx, short batchSize) throws MatrixException {
        if (null == ipredicate)
            throw new IllegalArgumentException("null predicate passed to SyncServer plugin factory");
        if (null == iType)
            throw new IllegalArgumentException("null type passed to SyncServer plugin factory");
        return new QueryBusIDIterator(ctx, ipredicate, iType, batchSize);
    }

}
