/*
 * A mutable holder for one stream's zip policy, file count and size limits, probe and status text.
 */
package com.lanvebex.fcs.backend;

public final class StreamMngmtPolicy
{
	public StreamCompressionPolicy	zipPolicy;
	public int 						fileNumberMax;
	public long		 				fileSizeMax;
	public ProbeBackend				probe;
	public String                   operationStatus;
}
