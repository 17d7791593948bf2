package com.lanvebex.fcs.syncserver.rule;

import com.lanvebex.fcs.syncserver.filemdaccess.FileDataService;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Class that implements a size triggered rule. it is run when the size to be
 * synched (from the call to FileDataService.getSizeOfSync() by the FileData
 * Access part) pass a certain size limit
 */
public class SizeTriggeredRule extends AbstractSyncRule implements
		IFCSSyncRule {
	/**
	 * Compared against the raw sync size; getTrigger shows it in mebibytes.
	 */
	private long _SizeThreshold;

	public SizeTriggeredRule(String aName, String aStore, String aSource,
			String aDest, long aSyncThreshold) {
		_Name = aName;
		_Flow = new FCSSyncFlow(aStore, aSource, aDest);
		// Not checked; a threshold of 0 or less makes every check ready.
		_SizeThreshold = aSyncThreshold;
	}

	/**
	 * Check whether this rule is ready to run, meaning if the size to be
	 * synchronized is bigger than the triggering size
	 * 
	 * @param aContext
	 *            used to access the enovia backend
	 * @return true if the rule is ready for next run
	 */
	public boolean isReadyToRun(Context aContext) throws MatrixException {
		/*
		 * calculate the size of the sync, the first level is null so that all
		 * the objects to be synchronized are calculated
		 */
		long SyncSize = FileDataService.getSizeOfSync(aContext, this, null);

		/*
		 * check if we reached the minimum size to run
		 */
		if (SyncSize >= _SizeThreshold) {
			return true;
		}

		return false;
	}

	/**
	 * get the estimate of how many sync should be made at this run. here this
	 * is 0 as the real number of synchronization is dynamic
	 * 
	 * @param aContext
	 *            used to access the enovia backend
	 * 
	 * @return number of sync to be made
	 */
	public int getRunClue(Context aContext) {
		// Always 0, because the real number of syncs only becomes known during the run.
		return 0;
	}

	/**
	 * get the string describing this rule
	 * 
	 * @return string describing this rule
	 */
	public String toString() {
		String baserule = super.toString();
		StringBuffer RuleBufStr = new StringBuffer(baserule.length());
		RuleBufStr.append(baserule);

		RuleBufStr.append(" syncsize:");
		RuleBufStr.append(_SizeThreshold);

		return RuleBufStr.toString();
	}

	/**
	 * This method returns the trigger of the rule the string returned is to be
	 * used as trigger for rule running, always "size <size> mb"
	 * 
	 * @return string describing the trigger of this rule
	 */
	public String getTrigger() {
		StringBuffer DescBuf = new StringBuffer();
		DescBuf.append("size ");
		// Integer division truncates, so a threshold under 1 MiB shows as "size 0 mb"; 3,670,016
		// shows as "size 3 mb".
		DescBuf.append(_SizeThreshold / (1024 * 1024));
		DescBuf.append(" mb");

		return DescBuf.toString();
	}
}
