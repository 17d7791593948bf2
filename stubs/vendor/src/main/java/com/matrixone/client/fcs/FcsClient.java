// Stand-in for the vendor FCS client library: sends tickets to an FCS over HTTP.
package com.matrixone.client.fcs;

import com.matrixone.fcs.common.FcsException;
import com.matrixone.fcs.common.FcsResources;
import com.matrixone.fcs.copy.FcsXMLUtils;
import com.matrixone.fcs.tools.FcsFileExistOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class FcsClient {

	public static final StatusMonitor2 NULL_MONITOR = new StatusMonitor2() {
		public void debug(String message) {}
		public void end() {}
		public void endFile() {}
		public void info(String message) {}
		public void start(long totalBytes, int fileCount) {}
		public void startFile(String fileName, long size) {}
		public void updateStatus(int nbBytes) {}
		public void warn(String message) {}
	};

	/** Name of an FCS request parameter. */
	public static String resolveFcsParam(String name) {
		return name;
	}

	/**
	 * Posts the ticket to url, or to the action of contextConnect when url is null, and returns the
	 * FCS answer.
	 */
	public static String sendTicket(String action, String data, String url, String cookie, Map<String, String> params,
			String contextConnect) throws Exception {
		String target = FcsResources.isNull(url) ? FcsResources.setAction(contextConnect, action) : url;
		return new String(post(target, cookie, form(data, params), null), StandardCharsets.UTF_8);
	}

	/** Same as above; the monitor hears the start, each file of the receipt and the end. */
	public static String sendTicket(String action, String data, String url, String cookie, Map<String, String> params,
			String user, boolean synchronous, StatusMonitor2 monitor) throws Exception {
		Element ticket = FcsXMLUtils.parse(data);
		monitor.start(Long.parseLong(valueOr(ticket, "totalTransferBytes", "0")),
				Integer.parseInt(valueOr(ticket, "fileCount", "0")));
		String reply = sendTicket(action, data, url, cookie, params, null);
		try {
			Element responses = FcsXMLUtils.getChildren(FcsXMLUtils.parse(reply), "responses").get(0);
			for (int i = FcsXMLUtils.getChildren(responses).size(); i > 0; i--) {
				monitor.endFile();
			}
		} catch (Exception e) {
			monitor.warn("No file in the FCS answer: " + e);
		}
		monitor.end();
		return reply;
	}

	/** Downloads the files of a checkout ticket into out's directory. */
	public static void checkout(String ticket, String actionUrl, String cookie, Map<String, String> query,
			FcsFileExistOutputStream out, StatusMonitor2 monitor, String user, boolean synchronous,
			Map<String, String> headers) throws Exception {
		StringBuilder target = new StringBuilder(actionUrl);
		if (query != null && !query.isEmpty()) {
			target.append(actionUrl.contains("?") ? '&' : '?').append(form(null, query));
		}
		Map<String, String> responseHeaders = new LinkedHashMap<>();
		byte[] body = post(target.toString(), cookie, form(ticket, null), responseHeaders);
		out.receive(body, responseHeaders.get("Content-Type"), responseHeaders.get("Content-Disposition"));
	}

	/** Fails when the FCS at url does not answer. */
	public static void ping(String url, String user) throws Exception {
		get(FcsResources.setAction(url, "ping"));
	}

	/** GETs url and returns the body; an HTTP error becomes an FcsException. */
	public static String get(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(10000);
		return new String(read(c, null), StandardCharsets.UTF_8);
	}

	private static byte[] post(String url, String cookie, String form, Map<String, String> responseHeaders)
			throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(10000);
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		try (OutputStream os = c.getOutputStream()) {
			os.write(form.getBytes(StandardCharsets.UTF_8));
		}
		return read(c, responseHeaders);
	}

	private static byte[] read(HttpURLConnection c, Map<String, String> responseHeaders) throws Exception {
		int code = c.getResponseCode();
		if (responseHeaders != null) {
			responseHeaders.put("Content-Type", c.getContentType());
			responseHeaders.put("Content-Disposition", c.getHeaderField("Content-Disposition"));
		}
		try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
			byte[] body = in == null ? new byte[0] : readAll(in);
			if (code >= 400) {
				throw new FcsException("FCS answered " + code + " for " + c.getURL() + ": "
						+ new String(body, StandardCharsets.UTF_8));
			}
			return body;
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	private static String form(String ticket, Map<String, String> params) {
		Map<String, String> all = new LinkedHashMap<>();
		if (ticket != null) {
			all.put(resolveFcsParam("jobTicket"), ticket);
		}
		if (params != null) {
			all.putAll(params);
		}
		StringBuilder sb = new StringBuilder();
		all.forEach((k, v) -> {
			if (v != null) {
				sb.append(sb.length() == 0 ? "" : "&").append(URLEncoder.encode(k, StandardCharsets.UTF_8)).append('=')
						.append(URLEncoder.encode(v, StandardCharsets.UTF_8));
			}
		});
		return sb.toString();
	}

	private static String valueOr(Element e, String name, String defaultValue) {
		String v = FcsXMLUtils.getElementValue(e, name);
		return FcsResources.isNull(v) ? defaultValue : v;
	}
}
