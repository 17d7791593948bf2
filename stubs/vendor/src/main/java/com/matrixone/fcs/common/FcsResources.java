// Stand-in for the vendor FCS client library: FCS settings, read from system properties, the
// environment, then the properties file named by the FCS_SETTINGS_FILE setting.
package com.matrixone.fcs.common;

import jakarta.json.Json;
import jakarta.json.JsonBuilderFactory;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class FcsResources {

	private static Properties fileSettings;

	public static boolean isNull(String value) {
		return value == null || value.isEmpty();
	}

	/** A setting by name, or null when no source holds it. */
	static String getSetting(String key) {
		String value = System.getProperty(key);
		if (value == null) {
			value = System.getenv(key);
		}
		if (value == null) {
			value = fileSettings().getProperty(key);
		}
		return value;
	}

	private static synchronized Properties fileSettings() {
		if (fileSettings == null) {
			fileSettings = new Properties();
			String name = System.getProperty("FCS_SETTINGS_FILE", System.getenv("FCS_SETTINGS_FILE"));
			if (!isNull(name)) {
				try (InputStream in = new FileInputStream(name)) {
					fileSettings.load(in);
				} catch (Exception e) {
					Logger.log("Cannot read FCS settings file " + name + ": " + e, 3);
				}
			}
		}
		return fileSettings;
	}

	public static boolean get(String key, boolean defaultValue) {
		String value = getSetting(key);
		return isNull(value) ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	public static long get(String key, long defaultValue) {
		String value = getSetting(key);
		return isNull(value) ? defaultValue : Long.parseLong(value.trim());
	}

	public static int get(String key, int defaultValue) {
		String value = getSetting(key);
		return isNull(value) ? defaultValue : Integer.parseInt(value.trim());
	}

	public static boolean getDebug() {
		return get("MX_FCS_DEBUG", false);
	}

	/** The given context connect URL, else the configured one, else "". */
	public static String getContextConnect(String contextConnect) {
		if (!isNull(contextConnect)) {
			return contextConnect;
		}
		String value = getSetting("MX_FCS_CONTEXT_CONNECT");
		return value == null ? "" : value;
	}

	/** Points an FCS URL at an action: ".../servlet/fcs" or ".../servlet/fcs/other" become ".../servlet/fcs/action". */
	public static String setAction(String url, String action) {
		if (url == null) {
			return null;
		}
		int servlet = url.indexOf("/servlet/fcs");
		String base = servlet < 0 ? url : url.substring(0, servlet + "/servlet/fcs".length());
		while (base.endsWith("/")) {
			base = base.substring(0, base.length() - 1);
		}
		return base + "/" + action;
	}

	public static boolean allowMultipleURLCheckout() {
		return get("MX_FCS_MULTIPLE_URL_CHECKOUT", false);
	}

	public static boolean doBackgroundSyncOnRemoteCheckout() {
		return get("MX_FCS_BACKGROUND_SYNC_ON_REMOTE_CHECKOUT", true);
	}

	public static boolean doSyncToCentralAtCheckin() {
		return get("MX_FCS_SYNC_TO_CENTRAL_AT_CHECKIN", false);
	}

	public static boolean isCentralizedReplication() {
		return get("MX_FCS_CENTRALIZED_REPLICATION", false);
	}

	public static boolean isMCopyDisabled() {
		return get("MX_FCS_MCOPY_DISABLED", false);
	}

	/** Seconds a ticket stays valid. */
	public static long getMaxTicketAge() {
		return get("MX_FCS_MAX_TICKET_AGE", 3600L);
	}

	public static JsonBuilderFactory getBuilderFactory() {
		return Json.createBuilderFactory(null);
	}
}
