/*
 * Pairs a physical source file with the logical file it is copied to, for the copy and replication
 * flows.
 */
package com.lanvebex.fcs.backend;

import com.lanvebex.fcs.backend.model.LogicalFile;
import com.lanvebex.fcs.backend.model.PhysicalFile;

import java.util.Objects;

/**
 * Two pairs are equal when they share the destination and the source's logical file, whatever
 * physical copy is the source. hashCode uses the same two values, so sets and maps remove
 * duplicates this way.
 */
public final class CopyPair {
	 @Override
	public boolean equals(Object obj) {
	    if (this == obj)
		    return true;
		if (obj == null)
		    return false;
		if (getClass() != obj.getClass())
		    return false;
		 
		final CopyPair that = (CopyPair) obj;
		 
		if (!destfile.equals(that.destfile))
			return false;
		if (!srcfile.logical.equals(that.srcfile.logical))
			return false;
		return true;
	}

	 @Override
	public int hashCode() {
		return Objects.hash(destfile, srcfile.logical);
	}

public PhysicalFile srcfile;
public LogicalFile destfile;
public CopyPair (PhysicalFile src, LogicalFile dest) {
		srcfile = src;
		destfile = dest;
		hashCode();
	}
public String toString() {
	return srcfile.toString() + " --> " + destfile.toString();
}

}
