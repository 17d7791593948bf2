// Stand-in for the vendor FCS client library: a URL that downloads one stored file from its FCS.
package com.matrixone.fcs.common;

import com.matrixone.client.fcs.FcsVersion;
import com.matrixone.fcs.copy.FcsXMLUtils;
import com.matrixone.fcs.fcs.Location;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.w3c.dom.Element;

public class FileURLData extends RequestData {
	private final Location location;
	private final String url;

	public FileURLData(String fileName, String hashName, Location location, long size, String passport, boolean debug,
			FileURLPolicy policy, String url, String metadataURL, String user, String tenant, String admTenant,
			Map<String, String> additionalInfo, String fileNameOverride) {
		super(location.getName(), location.getStore());
		this.location = location;
		this.url = url;
		set("fileName", fileName);
		set("hashName", hashName);
		set("size", size);
		set("debug", debug);
		set("expires", policy == null ? null : policy.expiresAt());
		set("metadataURL", metadataURL);
		set("user", user);
		set("tenant", tenant);
		set("admTenant", admTenant);
		set("fileNameOverride", fileNameOverride);
		setMap("additionalInfo", additionalInfo);
	}

	public void setVersion(FcsVersion version) {
		set("version", version.getVersionString());
	}

	@Override
	protected void exportMore(Element e) {
		location.export(e);
	}

	/** The download URL: the FCS "fileurl" action with this description as its data parameter. */
	public String getExportString() {
		Element holder = FcsXMLUtils.newDocument().createElement("fileURL");
		export(holder);
		String data = FcsXMLUtils.toString(FcsXMLUtils.getChildren(holder).get(0), false);
		return FcsResources.setAction(url, "fileurl") + "?data=" + URLEncoder.encode(data, StandardCharsets.UTF_8);
	}
}
