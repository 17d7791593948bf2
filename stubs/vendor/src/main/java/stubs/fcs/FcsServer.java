// Stand-in for the FCS file server: HTTP, tickets, receipts and file storage on the local disk.
package stubs.fcs;

import static com.matrixone.fcs.common.FcsResources.isNull;

import com.matrixone.client.fcs.FcsVersion;
import com.matrixone.fcs.copy.FcsXMLUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A file server on loopback that runs the job tickets it receives on the local file system. A
 * location's files live under the {@code path} of the ticket's {@code <location>}, one file per
 * hashname at {@code <path>/<hashname>}; a tenant's new files (ticket MCSInfo {@code tenant}) go
 * under the folder {@code tenant_<name>} of the location.
 * <p>
 * Protocol: {@code /servlet/fcs/<action>}. {@code version} and {@code ping} answer plain text.
 * Ticket actions take a POST (application/x-www-form-urlencoded) with the field {@code jobTicket}
 * and answer a {@code <jobReceipt>} (the ticket's {@code <mcsInfo>}, then {@code <responses
 * digest=...>} with one {@code <response>} per request, in request order); a failure answers HTTP
 * 200 with {@code <jobReceipt><error>message</error></jobReceipt>}. Downloads ({@code checkout},
 * {@code fileurl}) answer the bytes, or HTTP 4xx/5xx with a plain message.
 * <p>
 * Client upload ({@code checkin}): POST multipart/form-data to the ticket's action URL
 * ({@code .../servlet/fcs/checkin}) with a field {@code jobTicket} holding the exported ticket,
 * then one file part per {@code CheckinData} request, in request order; the part's filename
 * names the file when the request has none. The answer is the checkin receipt, which the client
 * hands to the backend ({@code processCheckin}/{@code processCheckinEnd}).
 */
public class FcsServer {
	static final Logger LOG = LoggerFactory.getLogger(FcsServer.class);
	static final String ROOT = "/servlet/fcs/";
	private static final SecureRandom RANDOM = new SecureRandom();
	private final HttpServer http;
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "fcs-stand-in");
		t.setDaemon(true);
		return t;
	});

	private FcsServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
		http.createContext(ROOT, this::handle);
		http.setExecutor(pool);
		http.start();
	}

	/** Starts a server on 127.0.0.1:port (0 = any free port). */
	public static FcsServer start(int port) throws IOException {
		return new FcsServer(port);
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	/** The location URL to give the metadata backend: {@code http://127.0.0.1:<port>}. */
	public String getUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		FcsServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
		LOG.info("FCS stand-in listening on {}{}", s.getUrl(), ROOT);
	}

	/** A failure answered with an HTTP status and a plain message. */
	static class HttpFail extends IOException {
		final int status;

		HttpFail(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	interface Body {
		void write(OutputStream out) throws Exception;
	}

	/** An answer: status, content type, Content-Disposition file name (or null) and body. */
	record Reply(int status, String type, String fileName, Body body) {
		static Reply text(int status, String text) {
			return new Reply(status, "text/plain; charset=UTF-8", null,
					o -> o.write(text.getBytes(StandardCharsets.UTF_8)));
		}

		static Reply xml(String xml) {
			return new Reply(200, "text/xml; charset=UTF-8", null, o -> o.write(xml.getBytes(StandardCharsets.UTF_8)));
		}
	}

	private void handle(HttpExchange x) throws IOException {
		String action = x.getRequestURI().getPath().substring(ROOT.length());
		Reply reply;
		try {
			Form form = new Form(x.getRequestHeaders().getFirst("Content-Type"), x.getRequestBody().readAllBytes());
			form.fields.putAll(Form.urlDecoded(x.getRequestURI().getRawQuery()));
			reply = switch (action) {
			case "version" -> Reply.text(200, FcsVersion.getCurrentVersion().getVersionString());
			case "ping" -> Reply.text(200, "OK");
			case "checkout", "fileurl" -> Transfers.download(action, form);
			default -> Reply.xml(Actions.run(this, action, form));
			};
		} catch (Exception e) {
			LOG.warn("FCS {} failed: {}", action, e.toString());
			String message = e.getMessage() == null ? e.toString() : e.getMessage();
			if (action.equals("checkout") || action.equals("fileurl")) {
				reply = Reply.text(e instanceof HttpFail f ? f.status : 500, message);
			} else {
				reply = Reply.xml(Receipt.error(message));
			}
		}
		x.getResponseHeaders().set("Content-Type", reply.type());
		if (reply.fileName() != null) {
			x.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + reply.fileName() + "\"");
		}
		x.sendResponseHeaders(reply.status(), 0);
		try (OutputStream out = x.getResponseBody()) {
			reply.body().write(out);
		} catch (Exception e) {
			LOG.warn("FCS {} answer cut: {}", action, e.toString());
		} finally {
			x.close();
		}
	}

	/** A request's fields (url-encoded or multipart) and its file parts, in order. */
	static final class Form {
		final Map<String, String> fields = new LinkedHashMap<>();
		final List<Part> files = new ArrayList<>();

		Form(String contentType, byte[] body) {
			if (contentType != null && contentType.startsWith("multipart/")) {
				for (Part p : Part.parse(contentType, body)) {
					if (p.fileName() == null) {
						fields.put(p.name(), new String(p.data(), StandardCharsets.UTF_8));
					} else {
						files.add(p);
					}
				}
			} else if (body.length > 0) {
				fields.putAll(urlDecoded(new String(body, StandardCharsets.ISO_8859_1)));
			}
		}

		String need(String name) throws HttpFail {
			String v = fields.get(name);
			if (v == null) {
				throw new HttpFail(400, "Missing form field " + name);
			}
			return v;
		}

		static Map<String, String> urlDecoded(String s) {
			Map<String, String> m = new LinkedHashMap<>();
			if (s != null && !s.isEmpty()) {
				for (String kv : s.split("&")) {
					int i = kv.indexOf('=');
					m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
							i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
				}
			}
			return m;
		}

		static String urlEncoded(Map<String, String> m) {
			StringBuilder sb = new StringBuilder();
			m.forEach((k, v) -> sb.append(sb.length() == 0 ? "" : "&").append(URLEncoder.encode(k, StandardCharsets.UTF_8))
					.append('=').append(URLEncoder.encode(v, StandardCharsets.UTF_8)));
			return sb.toString();
		}
	}

	/** One part of a multipart body; fileName is null for a plain field. */
	record Part(String name, String fileName, byte[] data) {
		static List<Part> parse(String contentType, byte[] body) {
			String boundary = param(contentType, "boundary");
			byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
			List<Part> parts = new ArrayList<>();
			int pos = indexOf(body, Arrays.copyOfRange(next, 2, next.length), 0);
			while (pos >= 0) {
				int start = pos + next.length - 2;
				if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
					break;
				}
				int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
				int end = indexOf(body, next, headersEnd + 4);
				if (headersEnd < 0 || end < 0) {
					break;
				}
				String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
				String disposition = "";
				for (String h : headers.split("\r\n")) {
					if (h.toLowerCase().startsWith("content-disposition:")) {
						disposition = h;
					}
				}
				parts.add(new Part(param(disposition, "name"), param(disposition, "filename"),
						Arrays.copyOfRange(body, headersEnd + 4, end)));
				pos = end + 2;
			}
			return parts;
		}

		/** Writes parts as a multipart body of the given boundary, "form-data" or "attachment". */
		static byte[] write(String boundary, String disposition, List<Part> parts) throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (Part p : parts) {
				StringBuilder h = new StringBuilder("--").append(boundary).append("\r\nContent-Disposition: ")
						.append(disposition);
				if (p.name() != null) {
					h.append("; name=\"").append(p.name()).append('"');
				}
				if (p.fileName() != null) {
					h.append("; filename=\"").append(p.fileName().replace("\"", "%22")).append("\"\r\nContent-Type: ")
							.append("application/octet-stream");
				}
				out.write(h.append("\r\n\r\n").toString().getBytes(StandardCharsets.UTF_8));
				out.write(p.data());
				out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
			}
			out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.ISO_8859_1));
			return out.toByteArray();
		}

		/** The value of {@code key=value} or {@code key="value"} in a header, or null. */
		static String param(String header, String key) {
			for (String item : header.split(";")) {
				item = item.trim();
				if (item.startsWith(key + "=")) {
					String v = item.substring(key.length() + 1);
					return v.startsWith("\"") ? v.substring(1, v.length() - 1).replace("%22", "\"") : v;
				}
			}
			return null;
		}

		private static int indexOf(byte[] data, byte[] what, int from) {
			outer: for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
				for (int j = 0; j < what.length; j++) {
					if (data[i + j] != what[j]) {
						continue outer;
					}
				}
				return i;
			}
			return -1;
		}
	}

	/** A parsed ticket: its root element, locations and requests. */
	static final class Ticket {
		final Element root;

		Ticket(String xml) throws Exception {
			if (xml == null) {
				throw new HttpFail(400, "No job ticket");
			}
			root = FcsXMLUtils.parse(xml);
		}

		String get(String name) {
			return FcsXMLUtils.getElementValue(root, name);
		}

		List<Element> requests() {
			List<Element> all = FcsXMLUtils.getChildren(root, "requests");
			return all.isEmpty() ? List.of() : FcsXMLUtils.getChildren(all.get(0));
		}

		/** The folder of the ticket's location named name (the first one when null) in store (any when null). */
		Path dir(String name, String store) throws IOException {
			for (Element l : FcsXMLUtils.getChildren(FcsXMLUtils.getChildren(root, "locations").get(0), "location")) {
				if ((name == null || name.equals(v(l, "name"))) && (store == null || store.equals(v(l, "store")))) {
					String path = v(l, "path");
					if (path == null || path.isEmpty()) {
						throw new IOException("Location " + name + " of store " + store + " has no path");
					}
					return Path.of(path).toAbsolutePath().normalize();
				}
			}
			throw new IOException("Location " + name + " of store " + store + " is not in the ticket");
		}

		Path dir(Element request) throws IOException {
			return dir(v(request, "location"), v(request, "store"));
		}

		/** The folder that holds the new files of the ticket's tenant, or null without a tenant. */
		String tenantFolder() {
			List<Element> mcs = FcsXMLUtils.getChildren(root, "mcsInfo");
			return mcs.isEmpty() ? null : tenantFolder(v(mcs.get(0), "tenant"));
		}

		static String tenantFolder(String tenant) {
			return tenant == null || tenant.isEmpty() ? null : tenant.startsWith("tenant_") ? tenant : "tenant_" + tenant;
		}
	}

	static String v(Element e, String name) {
		return FcsXMLUtils.getElementValue(e, name);
	}

	static boolean b(Element e, String name) {
		return Boolean.parseBoolean(v(e, name));
	}

	/** Reads the {@code <name><entry key="k">v</entry>...</name>} child of a request. */
	static Map<String, String> map(Element e, String name) {
		Map<String, String> m = new LinkedHashMap<>();
		for (Element list : FcsXMLUtils.getChildren(e, name)) {
			for (Element entry : FcsXMLUtils.getChildren(list, "entry")) {
				m.put(entry.getAttribute("key"), entry.getTextContent());
			}
		}
		return m;
	}

	/** A receipt being built: the ticket's MCSInfo and one response per request. */
	static final class Receipt {
		final Document doc = FcsXMLUtils.newDocument();
		final Element root = doc.createElement("jobReceipt");
		final Element responses = doc.createElement("responses");

		Receipt(Ticket t) {
			doc.appendChild(root);
			for (Element m : FcsXMLUtils.getChildren(t.root, "mcsInfo")) {
				root.appendChild(doc.importNode(m, true));
			}
			root.appendChild(responses);
		}

		Element add() {
			Element r = doc.createElement("response");
			responses.appendChild(r);
			return r;
		}

		/** Appends {@code <name>value</name>}; null values are left out. */
		static Element set(Element e, String name, Object value) {
			if (value != null) {
				FcsXMLUtils.setElementValue(e, name, value.toString());
			}
			return e;
		}

		/** Copies the named children of a request into a response. */
		static void echo(Element request, Element response, String... names) {
			for (String n : names) {
				for (Element c : FcsXMLUtils.getChildren(request, n)) {
					response.appendChild(response.getOwnerDocument().importNode(c, true));
				}
			}
		}

		/** Seals the responses with the digest JobReceipt.validateImmutable checks. */
		String toXml() throws Exception {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			for (Element r : FcsXMLUtils.getChildren(responses, "response")) {
				md.update(FcsXMLUtils.toString(r, false).getBytes(StandardCharsets.UTF_8));
			}
			responses.setAttribute("digest", Base64.getEncoder().encodeToString(md.digest()));
			return FcsXMLUtils.toString(root, false);
		}

		static String error(String message) {
			Element e = FcsXMLUtils.newDocument().createElement("jobReceipt");
			e.getOwnerDocument().appendChild(e);
			FcsXMLUtils.setElementValue(e, "error", message);
			return FcsXMLUtils.toString(e, false);
		}
	}

	/** A file stored under a new hashname. */
	record Stored(String hashName, long size, String checksum, Path file) {
	}

	/** The file of a hashname in a location folder; a hashname may not leave the folder. */
	static Path file(Path dir, String hashName) throws IOException {
		Path p = dir.resolve(hashName == null ? "" : hashName).normalize();
		if (isNull(hashName) || !p.startsWith(dir) || p.equals(dir)) {
			throw new HttpFail(400, "Invalid hashname " + hashName);
		}
		return p;
	}

	static Path existing(Path dir, String hashName) throws IOException {
		Path p = file(dir, hashName);
		if (!Files.isRegularFile(p)) {
			throw new HttpFail(404, "File not found: " + hashName + " in " + dir);
		}
		return p;
	}

	/**
	 * Writes a new file under a new hashname ({@code ab/cd/abcd} + 39 more characters + "." + 3,
	 * the extension taken from fileName when it has 3 valid characters), in the tenant folder
	 * when one is given.
	 */
	static Stored save(Path dir, String tenantFolder, String fileName, Body content) throws Exception {
		String ext = fileName == null || !fileName.contains(".") ? ""
				: fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
		byte[] random = new byte[22];
		RANDOM.nextBytes(random);
		String name = HexFormat.of().formatHex(random).substring(0, 43) + "." + (ext.matches("[a-z0-9_-]{3}") ? ext : "bin");
		String hashName = (tenantFolder == null ? "" : tenantFolder + "/") + name.substring(0, 2) + "/"
				+ name.substring(2, 4) + "/" + name;
		Path p = file(dir, hashName);
		Files.createDirectories(p.getParent());
		MessageDigest md = MessageDigest.getInstance("MD5");
		try (OutputStream out = new DigestOutputStream(Files.newOutputStream(p, StandardOpenOption.CREATE_NEW), md)) {
			content.write(out);
		} catch (Exception e) {
			Files.deleteIfExists(p);
			throw e;
		}
		return new Stored(hashName, Files.size(p), HexFormat.of().formatHex(md.digest()), p);
	}

	static String md5(Path p) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		try (InputStream in = Files.newInputStream(p)) {
			byte[] buf = new byte[65536];
			for (int n; (n = in.read(buf)) > 0;) {
				md.update(buf, 0, n);
			}
		}
		return HexFormat.of().formatHex(md.digest());
	}

	static String md5(byte[] data) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
	}

	/** An answer of another server: status, content type and body. */
	record Answer(String type, String fileName, byte[] body) {
		String text() {
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	/** Calls url (GET without a body); an HTTP error status becomes an IOException. */
	static Answer call(String url, String contentType, byte[] body) throws IOException {
		HttpURLConnection c = (HttpURLConnection) URI.create(url).toURL().openConnection();
		c.setConnectTimeout(10000);
		if (body != null) {
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", contentType);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body);
			}
		}
		int code = c.getResponseCode();
		try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
			byte[] data = in == null ? new byte[0] : in.readAllBytes();
			if (code >= 400) {
				throw new IOException(url.replaceAll("\\?.*", "") + " answered " + code + ": "
						+ new String(data, StandardCharsets.UTF_8));
			}
			String d = c.getHeaderField("Content-Disposition");
			return new Answer(c.getContentType(), d == null ? null : Part.param(d, "filename"), data);
		}
	}

	/** Posts form fields, url-encoded. */
	static Answer post(String url, Map<String, String> fields) throws IOException {
		return call(url, "application/x-www-form-urlencoded",
				Form.urlEncoded(fields).getBytes(StandardCharsets.ISO_8859_1));
	}

	/** Posts a ticket and its files as the multipart upload a checkin takes. */
	static Answer upload(String url, String ticket, List<Part> files) throws IOException {
		String boundary = "fcs" + UUID.randomUUID();
		List<Part> parts = new ArrayList<>();
		parts.add(new Part("jobTicket", null, ticket.getBytes(StandardCharsets.UTF_8)));
		parts.addAll(files);
		return call(url, "multipart/form-data; boundary=" + boundary, Part.write(boundary, "form-data", parts));
	}

	/** The responses of a receipt another server answered; its error becomes an IOException. */
	static List<Element> responses(Answer a) throws Exception {
		Element root = FcsXMLUtils.parse(a.text());
		String error = v(root, "error");
		if (error != null) {
			throw new IOException(error);
		}
		List<Element> all = FcsXMLUtils.getChildren(root, "responses");
		return all.isEmpty() ? List.of() : FcsXMLUtils.getChildren(all.get(0), "response");
	}
}
