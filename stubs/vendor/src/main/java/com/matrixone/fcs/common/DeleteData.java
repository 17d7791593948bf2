// Stand-in for the vendor FCS client library: a request to delete one stored file.
package com.matrixone.fcs.common;

import java.util.Objects;

public class DeleteData extends RequestData {

	public DeleteData(String location, String store, String hashName) {
		this(location, store, hashName, null, null, null);
	}

	public DeleteData(String location, String store, String hashName, Long size, Long modDate, String checksum) {
		super(location, store);
		set("hashName", hashName);
		set("size", size);
		set("modDate", modDate);
		set("checksum", checksum);
	}

	public DeleteData(String hashName, String location, String store, Long size, Long modDate, String checksum,
			boolean force, boolean purge) {
		this(location, store, hashName, size, modDate, checksum);
		set("force", force);
		set("purge", purge);
	}

	public String getHashName() {
		return get("hashName");
	}

	public String getLocationName() {
		return get("location");
	}

	public String getStoreName() {
		return get("store");
	}

	public Long getSize() {
		return get("size") == null ? null : Long.valueOf(get("size"));
	}

	public Long getModDate() {
		return get("modDate") == null ? null : Long.valueOf(get("modDate"));
	}

	/** Deletes the file even when it is younger than the FCS keeps files. */
	public void setForce() {
		set("force", true);
	}

	/** Same file: same hashname at the same location and store. */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof DeleteData)) {
			return false;
		}
		DeleteData d = (DeleteData) o;
		return Objects.equals(getHashName(), d.getHashName()) && Objects.equals(getLocationName(), d.getLocationName())
				&& Objects.equals(getStoreName(), d.getStoreName());
	}

	@Override
	public int hashCode() {
		return Objects.hash(getHashName(), getLocationName(), getStoreName());
	}
}
