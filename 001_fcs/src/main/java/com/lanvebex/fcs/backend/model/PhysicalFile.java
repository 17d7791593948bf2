/*
 * Models one stored copy of a logical file, identified by hashname, location and the logical
 * file's store. The validation helpers wrap this copy in a one-element list and delegate to
 * ValidateHandler.doValidate or FcsHandler.doChecksum. Each call is bracketed by a ProbeBackend
 * that is ended in finally. The logical field must be set for these helpers, for toString and for
 * equals.
 */
package com.lanvebex.fcs.backend.model;

import com.lanvebex.fcs.backend.FcsAbstraction;
import com.lanvebex.fcs.backend.FcsHandler;
import com.lanvebex.fcs.backend.ProbeBackend;
import com.lanvebex.fcs.backend.ValidateCallback;
import com.lanvebex.fcs.backend.ValidateHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Model of physical file
 */
public class PhysicalFile {
	public String hashname;
	public String location;
	public LogicalFile logical;

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return toLightString() + " for " + logical.toLightString();
	}

	public String toLightString() {
		return "PhysicalFile: "+this.hashname+" in "+this.location;
	}

	/** Function to validate if the file still remain on FCS.
	 * @param absData
	 * @param prefix
	 * @return
	 * @throws Exception
	 */
	public int validateexist(FcsAbstraction absData, String prefix) throws Exception {
		List<PhysicalFile> pfs = new ArrayList<>();
		pfs.add(this);
		ProbeBackend pb = new ProbeBackend(absData, "validateexist");
		pb.setNbFile(1);
		boolean flgok = false;
		// The print lambda cannot throw checked exceptions, so any failure from absData.print is
		// rethrown wrapped in a RuntimeException.
		ValidateCallback callback = new ValidateCallback(prefix, x -> {
            try {
                absData.print(x);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
		try {
			ValidateHandler.doValidate(absData, absData.getLocationDef(location, logical.store), pfs, pb, callback);
			flgok = true;
			// The count is read from the callback after doValidate has reported on this single
			// file.
			return callback.getNbError();
		} finally {
			pb.end(flgok);
		}
	}

	/** Function to compute checksum of the file
	 * @param absData
	 * @return
	 * @throws Exception
	 */
	public String rechecksum(FcsAbstraction absData) throws Exception {
		List<PhysicalFile> pfs = new ArrayList<>();
		pfs.add(this);
		ProbeBackend pb = new ProbeBackend(absData, "rechecksum");
		pb.setNbFile(1);
		boolean flgok = false;
		String sum = null;
		try {
			// The list holds only this file, so the first checksum returned belongs to it.
			sum = FcsHandler.doChecksum(absData, absData.getLocationDef(location, logical.store), pfs, pb).get(0);
			flgok = true;
			return sum;
		} finally {
			pb.end(flgok);
		}
	}

	/** Function to validate if the file checksum is correct.
	 * @param absData
	 * @param prefix
	 * @return
	 * @throws Exception
	 */
	public int validaterechecksum(FcsAbstraction absData, String prefix) throws Exception {
		ValidateCallback callback = new ValidateCallback(prefix, x -> {
            try {
                absData.print(x);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
		// The logical file's stored checksum is the reference value; a mismatch is passed to the
		// callback together with the new sum, and rechecksum runs its own probe for the
		// computation.
		String newsum = rechecksum(absData);
		if (!newsum.equals(logical.checksum)) {
			callback.incorrectCkSum(this, newsum);
		}
		return callback.getNbError();
	}

	@Override
	public boolean equals(Object other) {
		if (other == null || this.getClass() != other.getClass()) {
			return false;
		}
		PhysicalFile pf = (PhysicalFile) other;
		// Two copies are equal when hashname, location and store match, even if they belong to
		// different LogicalFile objects; hashCode hashes the same three values to stay consistent
		// with equals.
		return hashname.equals(pf.hashname) && location.equals(pf.location) && logical.store.equals(pf.logical.store);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.hashname, this.location, this.logical.store);
	}

}
