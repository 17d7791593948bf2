/*
 * Tracks the progress of running operations in a static map keyed by random UUIDs.
 * newRunningStatus adds an entry and close removes it. The static updaters, start, end, abort and
 * failure look an entry up by id and do nothing when it is missing. Abort works in two steps:
 * abort only sets a flag, and the next progress update for that id throws a RuntimeException,
 * which is how SyncMonitor's updates stop a copy.
 */
package com.lanvebex.fcs.backend;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class OperationStatus {
	public static abstract class Status {

		public enum Result {
			succeeded,
			aborted,
			failed,
			nothing
		}

		private String id;
		protected long start;
		protected long end;
		protected Result result;
		/**
		 * Result starts as succeeded; only the RunningStatus setters change it.
		 */
		protected Status() {
			this.id=UUID.randomUUID().toString();
			this.start=0;
			this.end=0;
			this.result=Result.succeeded;
		}

		public boolean isAborted() {
			return this.result==Result.aborted;
		}

		// serialize to map
		@SuppressWarnings("boxing")
		public Map<String,String> toMap() {
			Map<String,String> r=new HashMap<String, String>();
			r.put("start", Long.toString(start));
			r.put("end", Long.toString(end));
			r.put("result", this.result.toString());
			return r;
		}

		public String getId() {
			return id;
		}

		public long getStart() {
			return start;
		}

		public long getEnd() {
			return end;
		}

		public Result getResult() {
			return result;
		}
	}

	// real time operation monitor
	public static class RunningStatus extends Status {

		private long curValue;
		private long maxValue;
		private long curCount; // nb of file copied
		/**
		 * Callers must keep the returned id and call close, otherwise the entry stays in the map.
		 */
		public static RunningStatus newRunningStatus() {
			RunningStatus r=new RunningStatus();
			statusMap.put(r.getId(), r);
			return r;
		}
		private RunningStatus() {
			super();
			this.curValue=0;
			this.maxValue=0;
			this.curCount=0;
		}

		@SuppressWarnings("boxing")
		@Override
		public Map<String,String> toMap() {
			Map<String,String> r=super.toMap();
			r.put("curSize", Long.toString(curValue));
			r.put("totalSize", Long.toString(maxValue));
			r.put("curCount", Long.toString(curCount));
			return r;
		}


		/**
		 * After close, every static call with this id does nothing and getStatus returns null.
		 */
		public void close() {
			statusMap.remove(getId());
		}

		public void start() {
			super.start=System.currentTimeMillis();
		}

		public void end() {
			super.end=System.currentTimeMillis();
		}

		public void setAborted() {
			this.result=Result.aborted;
		}

		/**
		 * Aborted wins over failed, so a failure reported after an abort still shows aborted.
		 */
		public void setFailed() {
			if (this.result!=Result.aborted) {
				this.result=Result.failed;
			}
		}

		public long getCurValue() {
			return curValue;
		}

		public long getMaxValue() {
			return maxValue;
		}

		public long getCurCount() {
			return curCount;
		}
	}

	private static Map<String, RunningStatus> statusMap = new HashMap<String, OperationStatus.RunningStatus>();

	/**
     *
     * @param id
     * @param curSize
     * @param curCount
     *            0 means no update
     */
	public static void updateStatus(String id, long curSize, long curCount) {
		RunningStatus st = statusMap.get(id);
		if (st == null) {
			return;
		}
		if (st.isAborted()) {
			throw new RuntimeException("Aborted by user");
		}
		st.curValue = curSize;
		if (curCount != 0) {
			st.curCount = curCount;
		}
	}

	/**
	 * Adds a byte delta to the running total; this is the variant SyncMonitor calls.
	 */
	static void updateStatus(final String id, final long nbBytes) {
		final RunningStatus st = statusMap.get(id);
		if (st == null) {
			return;
		}
		if (st.isAborted()) {
			throw new RuntimeException("Aborted by user");
		}
		st.curValue += nbBytes;
	}

	/**
	 * Sets the expected total and stamps the start time.
	 */
	public static void start(String id, long maxSize) {
		RunningStatus st = statusMap.get(id);
		if (st == null) {
			return;
		}
		st.maxValue = maxSize;
		st.start();
	}

	public static void end(String id) {
		RunningStatus st = statusMap.get(id);
		if (st == null) {
			return;
		}
		st.end();
	}


	/**
	 * Returns null for unknown or closed ids.
	 */
	public static Status getStatus(String id) {
		return statusMap.get(id);
	}

	public static void abort(String id) {
		RunningStatus st = statusMap.get(id);
		if (st == null) {
			return;
		}
		st.setAborted();
	}

	public static void failure(String id) {
		RunningStatus st = statusMap.get(id);
		if (st == null) {
			return;
		}
		st.setFailed();
	}
}
