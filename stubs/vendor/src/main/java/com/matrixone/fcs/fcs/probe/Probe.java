// Stand-in for the vendor FCS client library: measures one operation and logs one line at its end.
package com.matrixone.fcs.fcs.probe;

import org.slf4j.LoggerFactory;

public class Probe {
	public enum Status {
		S_OK, E_FAIL
	}

	private final long started = System.nanoTime();
	private String verb;
	private String tenant;
	private String user;
	private long nbFile;
	private long size;
	private boolean zip;
	protected long netSize;
	protected long diskSize;
	protected long netWait;
	protected long diskWait;

	public Probe() {
	}

	public void setVerb(String verb) {
		this.verb = verb;
	}

	public void setTenant(String tenant) {
		this.tenant = tenant;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setNbFile(long nbFile) {
		this.nbFile = nbFile;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public void setZip(boolean zip) {
		this.zip = zip;
	}

	public String getNetSizeLabel() {
		return "NetSize";
	}

	public String getNetWaitLabel() {
		return "NetWait";
	}

	public String getDiskSizeLabel() {
		return "DiskSize";
	}

	public String getDiskWaitLabel() {
		return "DiskWait";
	}

	public void end(Status status) {
		LoggerFactory.getLogger("FCSProbe").info(verb + " " + status + " tenant=" + tenant + " user=" + user + " time="
				+ (System.nanoTime() - started) / 1000000 + "ms files=" + nbFile + " size=" + size + " zip=" + zip + " "
				+ getNetSizeLabel() + "=" + netSize + " " + getNetWaitLabel() + "=" + netWait / 1000000 + "ms "
				+ getDiskSizeLabel() + "=" + diskSize + " " + getDiskWaitLabel() + "=" + diskWait / 1000000 + "ms");
	}
}
