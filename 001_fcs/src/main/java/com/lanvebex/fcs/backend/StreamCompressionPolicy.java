package com.lanvebex.fcs.backend;

/*
 * When we stream data is the output format forced to be ZIP ?
 */
public enum StreamCompressionPolicy
{
	/**
	 * Picks the format from the file extension.
	 */
	FileExtension,
	ForceZIP,
	ForceNOZIP   
}
