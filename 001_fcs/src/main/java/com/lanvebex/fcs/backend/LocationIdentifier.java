package com.lanvebex.fcs.backend;

import java.util.Objects;

/**
 * This class allows to identify a location with a location name and a store
 * name.
 * 
 *
 */

public class LocationIdentifier {
	String locationname;
	String storename;

	/**
	 * Creates a location identifier from a couple of name.
	 * 
	 * @param locationname
	 * @param storename
	 */
	public LocationIdentifier(String locationname, String storename) {
		this.storename = storename;
		this.locationname = locationname;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((locationname == null) ? 0 : locationname.hashCode());
		result = prime * result + ((storename == null) ? 0 : storename.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		LocationIdentifier other = (LocationIdentifier) obj;
		if (Objects.equals(locationname, other.locationname) && Objects.equals(storename, other.storename))
			return true;
		return false;
	}
}
