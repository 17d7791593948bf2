// Stand-in for the vendor FCS client library: a file URL valid for a number of milliseconds.
package com.matrixone.fcs.common;

public class FileURLDurationPolicy extends FileURLPolicy {
	private final long duration;

	public FileURLDurationPolicy(long duration) {
		this.duration = duration;
	}

	@Override
	long expiresAt() {
		return System.currentTimeMillis() + duration;
	}
}
