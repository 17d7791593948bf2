/*
 * Base of the predicate tree; the plain toString renders a node as MQL with no options.
 */
package com.lanvebex.fcs.syncserver.xml;

public abstract class PredicateNode implements com.lanvebex.fcs.syncserver.PredicateNode {
	
    public enum QueryLangage{
        MQL
    }
    
    public abstract String toString(QueryLangage lang, String optionnal);

    @Override
    public String toString() {
        return toString(QueryLangage.MQL, null);
    }
    
}
