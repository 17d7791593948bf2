package com.lanvebex.fcs.syncserver.filemdaccess;

import com.matrixone.fcs.backend.CommonFunctions;

import java.net.MalformedURLException;
import java.net.URL;

import matrix.db.Context;
import matrix.db.FcsSupport;
import matrix.util.MatrixException;

public class LocationDataService {
	
	/**
	 * 
	 * @param context matrix context
	 * @param locName location name
	 * @return newly created FCS URL for the location
	 */
	public static URL getStoreFCSURL(Context context, String locName)
			throws MatrixException, MalformedURLException {
		// Store synchronization: the location name doubles as the store name, and directStore is
		// true.
		return getFCSURL(context, locName, locName, true);
	}
	
	/**
	 * 
	 * @param context matrix context
	 * @param locName location name
	 * @param storeName store name
	 * @return newly created FCS URL for the location
	 */
	public static URL getLocationFCSURL(Context context, String locName, String storeName)
		throws MatrixException, MalformedURLException {
	
		return getFCSURL(context, locName, storeName, false);
	}
	
	private static URL getFCSURL(Context context, String locName, String storeName, boolean directStore) 
	throws MatrixException, MalformedURLException {
		
		if (null == locName)
			throw new IllegalArgumentException("null location passed");

        String url = null;
        String token = null;
		String locationInfo = null;
		
		try {
			locationInfo = CommonFunctions.getLocationInfo(context, storeName, locName);
		
			// Always asks for the "ping" URL with a null token; the returned string is only used
			// as the base for the URL built below.
			url = FcsSupport.getURL(context, "ping", true, null, locationInfo, token);
		} catch (Exception e) {
			
			// Lookup failures are only printed, so url stays null and the URL constructor below
			// throws MalformedURLException instead.
			e.printStackTrace(System.err);
		}

		return new URL(url);
	}
	
	
}
