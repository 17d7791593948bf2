// Stand-in for the vendor FCS client library: progress of a transfer.
package com.matrixone.client.fcs;

public interface StatusMonitor2 {
	void debug(String message);

	void end();

	void endFile();

	void info(String message);

	void start(long totalBytes, int fileCount);

	void startFile(String fileName, long size);

	void updateStatus(int nbBytes);

	void warn(String message);
}
