package com.lanvebex.fcs.syncserver;

import com.lanvebex.fcs.syncserver.rule.FCSSyncRule;

// Sync Rule stored in DB
public class DBrule {
	/**
	 * The parsed rule is kept so it can be reused unchanged while the DB modified stamp stays the
	 * same.
	 */
	public FCSSyncRule rule ;
	/**
	 * Modification stamp from the DB row; it is compared by equals to decide whether the rule must
	 * be rebuilt.
	 */
	public String modified;
}
