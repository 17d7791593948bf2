// Stand-in for a tenant's object-store (DOS) server: checks signed requests and answers them.
package stubs.dos;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Properties;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP on loopback; every path is served. Accounts come from a properties file, one line per key:
 * {@code keyId=tenant:key} (the key in Base64url). A request passes when its query holds
 * {@code signature}, {@code expiration} (epoch ms, not past), {@code keyID} (a key of the
 * {@code tenant} parameter), {@code signVersion} 1, {@code tenant} and {@code clusterid}, and the
 * signature is the Base64url HMAC-SHA256, with that key, of: method, path, the other parameters
 * sorted by name as URL-encoded {@code k=v} joined by {@code &}, the Base64url SHA-256 of the body,
 * expiration, keyID, tenant and version, each followed by a newline. A request carrying
 * {@code X-dosserver-auth} (server mode) also needs it to be {@code tenant|keyID|millis|hmac}, the
 * HMAC of the first three fields with the same key, millis within the last ten minutes. Passed:
 * 200 and {@code <method> <path> tenant=<t> cluster=<c> bytes=<body size>}; refused: 403 and why.
 */
public class DosServer {
	static final Logger LOG = LoggerFactory.getLogger(DosServer.class);
	private final HttpServer http;
	private final Properties accounts = new Properties();

	private DosServer(int port, Path accountsFile) throws IOException {
		try (Reader in = Files.newBufferedReader(accountsFile)) {
			accounts.load(in);
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
		http.createContext("/", this::handle);
		http.start();
	}

	/** Starts a server on 127.0.0.1:port (0 = any free port) with the accounts of the file. */
	public static DosServer start(int port, Path accountsFile) throws IOException {
		return new DosServer(port, accountsFile);
	}

	/** The {@code dosurl} to register: {@code http://127.0.0.1:<port>}. */
	public String getUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws IOException {
		LOG.info("DOS stand-in listening on {}", start(Integer.parseInt(args[0]), Path.of(args[1])).getUrl());
	}

	private void handle(HttpExchange x) throws IOException {
		byte[] body = x.getRequestBody().readAllBytes();
		String reply;
		int status = 200;
		try {
			reply = check(x, body);
		} catch (Exception e) {
			status = 403;
			reply = e.getMessage();
			LOG.warn("DOS {} {} refused: {}", x.getRequestMethod(), x.getRequestURI().getPath(), reply);
		}
		byte[] out = reply.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		x.sendResponseHeaders(status, out.length);
		try (OutputStream o = x.getResponseBody()) {
			o.write(out);
		}
	}

	private String check(HttpExchange x, byte[] body) throws Exception {
		TreeMap<String, String> q = new TreeMap<>();
		String raw = x.getRequestURI().getRawQuery();
		for (String kv : raw == null ? new String[0] : raw.split("&")) {
			int i = kv.indexOf('=');
			q.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
					i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
		}
		String signature = need(q, "signature"), expiration = need(q, "expiration"), keyId = need(q, "keyID"),
				version = need(q, "signVersion"), tenant = need(q, "tenant"), cluster = need(q, "clusterid");
		String account = accounts.getProperty(keyId, "");
		if (!account.startsWith(tenant + ":")) {
			throw new Exception("Key " + keyId + " is no key of tenant " + tenant);
		}
		byte[] key = Base64.getUrlDecoder().decode(account.substring(tenant.length() + 1));
		if (!version.equals("1") || Long.parseLong(expiration) < System.currentTimeMillis()) {
			throw new Exception("Signature expired or of another version");
		}
		StringBuilder query = new StringBuilder();
		q.forEach((k, v) -> query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(k, StandardCharsets.UTF_8))
				.append('=').append(URLEncoder.encode(v, StandardCharsets.UTF_8)));
		String toSign = String.join("\n", x.getRequestMethod(), x.getRequestURI().getRawPath(), query,
				b64(MessageDigest.getInstance("SHA-256").digest(body)), expiration, keyId, tenant, version) + "\n";
		if (!MessageDigest.isEqual(b64(hmac(key, toSign)).getBytes(StandardCharsets.UTF_8), signature.getBytes(StandardCharsets.UTF_8))) {
			throw new Exception("Bad signature");
		}
		String auth = x.getRequestHeaders().getFirst("X-dosserver-auth");
		if (auth != null) {
			String[] f = auth.split("\\|");
			if (f.length != 4 || !f[0].equals(tenant) || !f[1].equals(keyId)
					|| Math.abs(System.currentTimeMillis() - Long.parseLong(f[2])) > 600000
					|| !MessageDigest.isEqual(b64(hmac(key, f[0] + "|" + f[1] + "|" + f[2])).getBytes(StandardCharsets.UTF_8),
							f[3].getBytes(StandardCharsets.UTF_8))) {
				throw new Exception("Bad X-dosserver-auth");
			}
		}
		return x.getRequestMethod() + " " + x.getRequestURI().getPath() + " tenant=" + tenant + " cluster=" + cluster + " bytes="
				+ body.length;
	}

	/** Removes and answers a query parameter that must be there. */
	private static String need(TreeMap<String, String> q, String name) throws Exception {
		String v = q.remove(name);
		if (v == null) {
			throw new Exception("Missing " + name);
		}
		return v;
	}

	private static byte[] hmac(byte[] key, String data) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
	}

	private static String b64(byte[] b) {
		return Base64.getUrlEncoder().encodeToString(b);
	}
}
