/*
 * Empty package-private class that FCSSyncRulesGUIModel extends; it adds no members.
 */
package com.lanvebex.fcs.syncserver;

class IFCSSyncRulesModel {
}
