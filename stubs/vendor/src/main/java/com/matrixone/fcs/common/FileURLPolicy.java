// Stand-in for the vendor FCS client library: how long a file URL stays valid.
package com.matrixone.fcs.common;

public abstract class FileURLPolicy {
	/** Epoch milliseconds after which a URL made now is refused. */
	abstract long expiresAt();
}
