/*
 * Marker type shared by the parsed predicate tree nodes; it declares no methods.
 */
package com.lanvebex.fcs.syncserver;

public interface PredicateNode {
}
