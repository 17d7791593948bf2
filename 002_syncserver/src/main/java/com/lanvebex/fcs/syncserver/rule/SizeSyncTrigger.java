/*
 * Fires when the service reports that the pending sync size for the flow has reached the
 * threshold, with equality counting as ready. getValue gives the threshold in raw units, while
 * getTrigger shows it divided by 1024*1024.
 */
package com.lanvebex.fcs.syncserver.rule;

import com.lanvebex.fcs.syncserver.FCSSyncFlow;
import com.lanvebex.fcs.syncserver.FcsSyncServerAbstraction;

public class SizeSyncTrigger extends SyncTrigger{

	private long _SizeThreshold;
	
	public SizeSyncTrigger(long size) {
		_SizeThreshold = size;
	}

	@Override
	public boolean isReadyToRun(FcsSyncServerAbstraction bussvc, FCSSyncFlow flow) throws Exception {
		long size = bussvc.getSizeOfSync(flow);
		if(size>=_SizeThreshold)
			return true;
		return false;
	}

	@Override
	public String toString() {
		String s=super.toString();	
		StringBuffer str = new StringBuffer(s.length());
		str.append(s);
		str.append(" syncsize:");
		str.append(_SizeThreshold);
		return str.toString();
	}

	public String getTrigger(){
		StringBuffer sb=new StringBuffer();
		// Integer division truncates: 5242880 shows "size 5 mb" and 1000000 shows "size 0 mb".
		sb.append("size ").append((_SizeThreshold/(1024*1024))).append(" mb");
		return sb.toString();
	}

	public SyncTrigger copy() {
		return new SizeSyncTrigger(this._SizeThreshold);
	}
	
	public String getType() {
		return "size";
	}
	
	public String getValue() {

		return Long.toString(this._SizeThreshold);
	}


}
