// Stand-in for the vendor FCS client library: who sent a ticket and where its answer goes; an
// FCS copies it into its receipt.
package com.matrixone.fcs.common;

import com.matrixone.fcs.copy.FcsXMLUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class MCSInfo {
	private final Map<String, String> values = new LinkedHashMap<>();

	public MCSInfo() {
	}

	/** Reads the {@code <mcsInfo>} element that export writes. */
	MCSInfo(Element e) {
		if (e != null) {
			for (Element child : FcsXMLUtils.getChildren(e)) {
				values.put(child.getNodeName(), child.getTextContent());
			}
		}
	}

	void export(Element parent) {
		Element e = parent.getOwnerDocument().createElement("mcsInfo");
		values.forEach((k, v) -> FcsXMLUtils.setElementValue(e, k, v));
		parent.appendChild(e);
	}

	private void set(String key, String value) {
		if (value == null) {
			values.remove(key);
		} else {
			values.put(key, value);
		}
	}

	public void setTenantUid(String tenantUid) {
		set("tenantUid", tenantUid);
	}

	public void setTenant(String tenant) {
		set("tenant", tenant);
	}

	public void setContextConnect(String contextConnect) {
		set("contextConnect", contextConnect);
	}

	public void setUserName(String userName) {
		set("userName", userName);
	}

	public void setURL(String url) {
		set("url", url);
	}

	public void setTargetPage(String page) {
		set("targetPage", page);
	}

	public void setProcessingPage(String page) {
		set("processingPage", page);
	}

	public void setErrorPage(String page) {
		set("errorPage", page);
	}

	public void setAdmTenant(String admTenant) {
		set("admTenant", admTenant);
	}

	public String getContextConnect() {
		return values.get("contextConnect");
	}

	public String getCookieString() {
		return values.get("cookies");
	}

	public String getURL() {
		return values.get("url");
	}

	public String getTargetPage() {
		return values.get("targetPage");
	}

	public String getProcessingPage() {
		return values.get("processingPage");
	}

	public String getErrorPage() {
		return values.get("errorPage");
	}

	/** The target page, joined to the URL when it is relative. */
	public String getTargetURL() {
		String page = getTargetPage();
		if (FcsResources.isNull(page) || page.startsWith("http") || FcsResources.isNull(getURL())) {
			return FcsResources.isNull(page) ? getURL() : page;
		}
		return getURL().replaceAll("/+$", "") + "/" + page.replaceAll("^/+", "");
	}
}
