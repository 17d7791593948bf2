/*
 * Empty class with no members; in this package, an unqualified IFCSSyncLoggable names this class.
 */
package com.lanvebex.fcs.syncserver;

class IFCSSyncLoggable {
}
