/*
 * Builds a paged iterator over business object IDs for a where predicate and a type, using a
 * plugin class loaded by name at run time.
 */
package com.lanvebex.fcs.syncserver.rule;

import com.lanvebex.fcs.syncserver.ContextFactory;
import com.matrixone.fcs.common.plugins.BusIDIterator;

import java.lang.reflect.Constructor;

import matrix.db.Context;

public class BusIDIteratorFactory
{
    private static final String _IPMLPluginClass = "com.matrixone.ipml.plugin.SyncServerPlugin";

    /**
     * All three arguments are checked first, and a page size of zero or less is rejected.
     */
    public static BusIDIterator getBusIDIterator(PredicateNode.QueryLangage langage, String wherePredicate, String busType, int iPageSize)
        throws Exception
    {
        if (null == wherePredicate) {
            throw new IllegalArgumentException("null predicate passed to SyncServer plugin factory");
        }
        if (null == busType) {
            throw new IllegalArgumentException("null type passed to SyncServer plugin factory");
        }
        if (iPageSize <= 0) {
            throw new IllegalArgumentException("negative or null ipageSize passed to SyncServer plugin factory");
        }
        // The context is created only once the arguments are valid.
        Context ctx = ContextFactory.getInstance().createContext();

        switch (langage) {
        case IPML:
            try {
                // asSubclass confirms that the plugin class implements BusIDIterator. Its public
                // constructor, which takes a Context, two Strings and an int, then receives the
                // new context, the predicate, the type and the page size.
                Class pluginClass = Class.forName("com.matrixone.ipml.plugin.SyncServerPlugin");

                Class iterClass = pluginClass.asSubclass(BusIDIterator.class);

                Constructor busConstructor = iterClass.getConstructor(new Class[] { Context.class, String.class, String.class, Integer.TYPE });

                return (BusIDIterator)busConstructor.newInstance(new Object[] { ctx, wherePredicate, busType, new Integer(iPageSize) });
            } catch (Throwable t) {
                throw new IllegalArgumentException("failed to create Query plugin!"); }
        // Only IPML is handled; every other language is rejected after the context has been
        // created.
        default:
            throw new IllegalArgumentException("unsupported query langage passed to SyncServer plugin factory");
        }
    }
}
