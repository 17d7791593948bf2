package stubs.host;

import static org.junit.jupiter.api.Assertions.*;

import com.lanvebex.fcs.dos.DOSAccount;
import com.lanvebex.fcs.dos.DosRequest;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.dos.DosServer;

class DosRequestTest {
	static final String KEY = key("acme object-store key"), OTHER = key("someone else's key");
	@TempDir
	Path tmp;
	DosServer dos;

	static String key(String s) {
		return Base64.getUrlEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	@BeforeEach
	void start() throws Exception {
		Files.writeString(tmp.resolve("accounts.properties"), "k1=acme:" + KEY + "\n");
		dos = DosServer.start(0, tmp.resolve("accounts.properties"));
		System.setProperty("fcs.extra.Cluster", "c1");
	}

	@AfterEach
	void stop() {
		dos.stop();
	}

	DosRequest request(String tenant, String keyId, String key) throws Exception {
		DOSAccount acc = new DOSAccount();
		acc.keyId = keyId;
		acc.keyValue = key;
		acc.dosurl = dos.getUrl() + "/dos";
		DOSAccount.add(tenant, acc);
		DosRequest r = new DosRequest(tenant);
		r.params.put("name", "plan 1.txt");
		return r;
	}

	@Test
	void sendRequestWithCheck() throws Exception {
		DosRequest r = request("acme", "k1", KEY);
		r.body = "{\"size\":21}";
		r.servermode = true;
		r.sendRequestWithCheck("PUT", "/objects");
		assertEquals(200, r.code);
		assertEquals("PUT /dos/objects tenant=acme cluster=c1 bytes=11", r.msg);
	}

	@Test
	void sign() throws Exception {
		HttpURLConnection c = (HttpURLConnection) request("acme", "k1", KEY).sign("GET", "/objects/a").openConnection();
		assertEquals(200, c.getResponseCode());
		assertEquals("GET /dos/objects/a tenant=acme cluster=c1 bytes=0", new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	@Test
	void refused() throws Exception {
		DosRequest r = request("acme", "k1", OTHER);
		assertTrue(assertThrows(Exception.class, () -> r.sendRequestWithCheck("GET", "/objects/a")).getMessage()
				.startsWith("Unexpected return code 403"));
		assertEquals(403, r.code);
		DosRequest expired = request("acme", "k1", KEY);
		expired.lifespan = -1;
		expired.sendRequest("GET", "/objects/a");
		assertEquals(List.of(403, "Signature expired or of another version"), List.of(expired.code, expired.msg));
		assertThrows(ClassNotFoundException.class, () -> new DosRequest("initech"));
	}
}
