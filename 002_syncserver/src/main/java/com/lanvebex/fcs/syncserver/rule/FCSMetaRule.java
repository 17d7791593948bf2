/*
 * Defines the base for rules that do not sync files themselves but generate temporary child rules,
 * one per flow, and track their progress. getRules resets the totals, builds the children and
 * records how many there are. Each child calls endChildRule when it ends, which adds its counts
 * and lowers the running count, so the rule stays in progress until every child has ended.
 */
package com.lanvebex.fcs.syncserver.rule;

import com.lanvebex.fcs.syncserver.FCSSyncControl;
import com.lanvebex.fcs.syncserver.FCSSyncFlow;
import com.lanvebex.fcs.syncserver.FcsSyncServerAbstraction;

import java.util.ArrayList;

public abstract class FCSMetaRule extends FCSRule {
	protected int runningChild = 0;

	public FCSMetaRule(final String name, final SyncTrigger trigger, final int concurrency, final boolean readOnly, final String inspector) {
		super(name, trigger, concurrency, readOnly, inspector);
	}

	@Override
	public String toString() {
		final StringBuffer buff = new StringBuffer(50);
		buff.append(this.toLogString());
		buff.append(" ");
		buff.append(this.getTriggerName());
		return buff.toString();
	}

  public String toLogString() {
		final StringBuffer buff = new StringBuffer(50);
		buff.append("SyncRule(");
		buff.append(this._name);
		buff.append(")");
		return buff.toString();
	}

	/**
	 * Totals are reset before the children are built, so each run starts from zero. runningChild
	 * is set only after getRulesInternal returns.
	 */
	public ArrayList<FCSTemporarySyncRule> getRules(final FcsSyncServerAbstraction backend, final FCSSyncControl sync) throws Exception {
		this.currentErrorCount = 0;
		this.currentFileCount = 0;
		this.currentFileSize = 0;

		final ArrayList<FCSTemporarySyncRule> rules = this.getRulesInternal(backend, sync);

		this.runningChild = rules.size();

		return rules;
	}

	public abstract ArrayList<FCSTemporarySyncRule> getRulesInternal(FcsSyncServerAbstraction backend, FCSSyncControl sync) throws Exception;

	@Override
	public boolean isRuleStillProcessed() {
		return this.runningChild != 0;
	}

	@Override
	public boolean isReadyToRun(final FcsSyncServerAbstraction backend) throws Exception {
		return this._trigger.isReadyToRun(backend, null);
	}

	/**
	 * Always ready, with no type, value or trigger text, so a child rule runs as soon as it is
	 * scheduled.
	 */
	static class NOPTrigger extends SyncTrigger {

		@Override
    public String getTrigger() {
			return null;
		}

		@Override
    public boolean isReadyToRun(final FcsSyncServerAbstraction unused, final FCSSyncFlow unused1) throws Exception {
			return true;
		}

		@Override
    public SyncTrigger copy() {
			return new NOPTrigger();
		}

		@Override
    public String getType() {
			return null;
		}

		@Override
    public String getValue() {
			return null;
		}
	}

	abstract static class FCSTemporarySyncRule extends FCSSyncRule {

		public FCSTemporarySyncRule(final String name, final FCSSyncFlow flow, final FCSSyncControl sync) {
			this(name, flow, sync, 1);
		}

		public FCSTemporarySyncRule(final String name, final FCSSyncFlow flow, final FCSSyncControl sync, final int concurrency) {
			super(name, flow._store, flow._source, flow._dest, new NOPTrigger(), concurrency, false, null);
			this.runners = new ArrayList<>(concurrency);
		}
	}

	/**
	 * Synchronized so that children ending on different threads do not lose updates. For example,
	 * three children reporting 10, 5 and 0 files bring runningChild from 3 to 0 and add 15 to
	 * currentFileCount.
	 */
	public synchronized void endChildRule(final FCSTemporarySyncRule childRule) {
		this.runningChild--;
		this.currentFileCount += childRule.currentFileCount;
		this.currentFileSize += childRule.currentFileSize;
		this.currentErrorCount += childRule.currentErrorCount;
	}
}
