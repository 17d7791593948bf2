package stubs.host;

import static org.junit.jupiter.api.Assertions.*;

import com.lanvebex.fcs.backend.CopyPair;
import com.lanvebex.fcs.backend.FcsAbstraction;
import com.lanvebex.fcs.backend.FcsAbstractionFactory;
import com.lanvebex.fcs.backend.FcsCheckinElement;
import com.lanvebex.fcs.backend.FcsCheckinHandler;
import com.lanvebex.fcs.backend.FcsCheckinOptions;
import com.lanvebex.fcs.backend.FcsCheckoutHandler;
import com.lanvebex.fcs.backend.FcsCheckoutOptions;
import com.lanvebex.fcs.backend.FcsCopyHandler;
import com.lanvebex.fcs.backend.FcsHandler;
import com.lanvebex.fcs.backend.FcsRefFileInfo;
import com.lanvebex.fcs.backend.FcsTicketWrapper;
import com.lanvebex.fcs.backend.ProbeBackend;
import com.lanvebex.fcs.backend.StreamMngmtPolicy;
import com.lanvebex.fcs.backend.TicketParam;
import com.lanvebex.fcs.backend.ValidateCallback;
import com.lanvebex.fcs.backend.ValidateHandler;
import com.lanvebex.fcs.backend.model.LogicalFile;
import com.lanvebex.fcs.backend.model.PhysicalFile;
import com.matrixone.fcs.common.FileURLDurationPolicy;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BackendJobsTest {
	@TempDir
	Path tmp;
	SampleVault v;
	FcsAbstraction fcsa;

	@BeforeEach
	void open() throws Exception {
		v = new SampleVault(tmp);
		fcsa = FcsAbstractionFactory.getAbstraction(null, "creator");
	}

	@AfterEach
	void close() {
		v.close();
	}

	LogicalFile file(String id) throws Exception {
		return fcsa.retrieveLogicals(id).get(0);
	}

	PhysicalFile at(LogicalFile lf, String location) throws Exception {
		return fcsa.getPhysicalsForLogical(lf).get(location);
	}

	Path path(PhysicalFile p) throws Exception {
		return Path.of(fcsa.getLocationDef(p.location, p.logical.store).getPath(), p.hashname);
	}

	byte[] bytes(LogicalFile lf, String location) throws Exception {
		return Files.readAllBytes(path(at(lf, location)));
	}

	/** Starts the checkin of f at the location (null: its store's), uploads the bytes and answers the receipt. */
	String upload(HostFile f, String location, byte[] data) throws Exception {
		FcsCheckinOptions o = new FcsCheckinOptions();
		o.locationOverride = location;
		FcsTicketWrapper t = FcsCheckinHandler.processCheckinStart(fcsa, List.of(new FcsCheckinElement(f)), o);
		return Example.upload(t, f.name, data);
	}

	@Test
	void checkin() throws Exception {
		byte[] data = "new content".getBytes();
		HostFile f = new HostFile("1002", "generic", "new.txt");
		FcsCheckinHandler.processCheckin(fcsa, List.of(f), upload(f, null, data), true);
		LogicalFile r = file(f.fileID);
		assertEquals(List.of(11L, Example.md5(data), "new.txt"), List.of(r.size, r.checksum, r.name));
		assertArrayEquals(data, bytes(r, "STORE"));

		List<LogicalFile> end = FcsCheckinHandler.processCheckinEnd(fcsa, upload(new HostFile("1002", "pdf", "e.pdf"), "loc2", data));
		assertEquals(List.of("e.pdf", "pdf"), List.of(end.get(0).name, ((HostFile) file(end.get(0).fileID)).format));
		assertArrayEquals(data, bytes(end.get(0), "loc2"));
	}

	@Test
	void preCheckin() throws Exception {
		FcsTicketWrapper t = FcsCheckinHandler.processPreCheckin(fcsa, "STORE", "loc3", false, new TicketParam(), 1);
		HostFile f = new HostFile("1004", "generic", "pre.txt");
		FcsCheckinHandler.processCheckin(fcsa, List.of(f), Example.upload(t, "pre.txt", "pre".getBytes()), true);
		assertArrayEquals("pre".getBytes(), bytes(file(f.fileID), "loc3"));
	}

	@Test
	void checkinByRanges() throws Exception {
		String receipt = upload(new HostFile("1003", "generic", "r.txt"), null, "one,".getBytes());
		receipt = Example.upload(FcsCheckinHandler.processCheckinNextRange(fcsa, receipt), "r.txt", "two,".getBytes());
		receipt = Example.upload(FcsCheckinHandler.processCheckinNextRange(fcsa, receipt), "r.txt", "three".getBytes());
		LogicalFile r = file(FcsCheckinHandler.processCheckinEnd(fcsa, receipt).get(0).fileID);
		assertEquals(List.of(13L, Example.md5("one,two,three".getBytes())), List.of(r.size, r.checksum));
		assertEquals("one,two,three", new String(bytes(r, "STORE")));
	}

	@Test
	void refFile() throws Exception {
		Path ref = Files.writeString(tmp.resolve("ref.txt"), "referenced");
		String receipt = FcsCheckinHandler.processRefFile(fcsa, "STORE", "loc2", new TicketParam(),
				List.of(new FcsRefFileInfo(ref.toUri().toString(), "c1", "ref.txt", "generic")));
		HostFile f = new HostFile("1001", "generic", null);
		f.corelationID = "c1";
		FcsCheckinHandler.processCheckin(fcsa, List.of(f), receipt, true);
		assertEquals("referenced", new String(bytes(file(f.fileID), "loc2")));
	}

	@Test
	void mergeFile() throws Exception {
		HostFile a = new HostFile("1004", "generic", "a.txt"), b = new HostFile("1004", "generic", "b.txt");
		FcsCheckinHandler.processCheckin(fcsa, List.of(a), upload(a, "loc2", "chunk a,".getBytes()), true);
		FcsCheckinHandler.processCheckin(fcsa, List.of(b), upload(b, "loc2", "chunk b".getBytes()), true);
		HostFile m = new HostFile("1004", "generic", "joined.txt");
		FcsCheckinHandler.processMergeFile(fcsa, List.of(file(a.fileID), file(b.fileID)), m);
		assertEquals("chunk a,chunk b", new String(bytes(file(m.fileID), "loc2")));
		assertEquals(15L, file(m.fileID).size);
		// the chunks held only at loc2 are copied to their store in the background
		for (long end = System.currentTimeMillis() + 20000; at(file(a.fileID), "STORE") == null || at(file(b.fileID), "STORE") == null; Thread.sleep(50)) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
		}
	}

	@Test
	void checkout() throws Exception {
		HostFile n = new HostFile("1002", "generic", "at2.txt");
		FcsCheckinHandler.processCheckin(fcsa, List.of(n), upload(n, "loc2", "at loc2".getBytes()), true);
		LogicalFile s = file("F1001-2");
		assertNull(at(s, "loc2"));
		FcsCheckoutOptions o = new FcsCheckoutOptions();
		o.locationOverride = "loc2";
		o.zipOutput = true;
		List<FcsTicketWrapper> t = FcsCheckoutHandler.processCheckout(fcsa, o, List.of(n, s));
		assertArrayEquals(bytes(s, "STORE"), bytes(s, "loc2"));
		Map<String, String> got = new LinkedHashMap<>();
		try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(Example.download(t.get(0))))) {
			for (ZipEntry e; (e = z.getNextEntry()) != null;) {
				got.put(e.getName(), new String(z.readAllBytes()));
			}
		}
		assertEquals(Map.of("at2.txt", "at loc2", "spec-1.pdf", new String(bytes(s, "STORE"))), got);
	}

	/** abs, recording the audit records written and the frame contexts closed through it. */
	static FcsAbstraction spy(FcsAbstraction abs, List<String> calls) {
		return (FcsAbstraction) Proxy.newProxyInstance(FcsAbstraction.class.getClassLoader(), new Class<?>[] { FcsAbstraction.class }, (p, m, a) -> {
			if (m.getName().equals("auditLog") || m.getName().equals("close")) {
				calls.add(m.getName() + (a == null ? "" : " " + a[0]));
			}
			try {
				Object r = m.invoke(abs, a);
				return m.getName().equals("getFrameContext") ? spy((FcsAbstraction) r, calls) : r;
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		});
	}

	@Test
	void checkoutInAReadTransaction() throws Exception {
		List<String> calls = new ArrayList<>();
		fcsa.start(false);
		FcsCheckoutHandler.processCheckout(spy(fcsa, calls), new FcsCheckoutOptions(), List.of(file("F1001-1")));
		assertTrue(calls.get(0).contains("\"fileid[]\":[\"F1001-1\"]"), calls.get(0));
		assertEquals(List.of("close"), calls.subList(1, calls.size()));
	}

	@Test
	void staticFileUrls() throws Exception {
		List<LogicalFile> l = List.of(file("F1001-1"), file("F1003-2"));
		String[] urls = FcsCheckoutHandler.processGetStaticFileURL(fcsa, null, l, new FileURLDurationPolicy(60000));
		for (int i = 0; i < 2; i++) {
			try (var in = URI.create(urls[i]).toURL().openStream()) {
				assertArrayEquals(bytes(l.get(i), "STORE"), in.readAllBytes());
			}
		}
	}

	@Test
	void copy() throws Exception {
		LogicalFile a = file("F1001-1"), dest = file("F1001-1");
		dest.locationOverride = "loc2";
		FcsCopyHandler.processCopy(fcsa, null, List.of(new CopyPair(at(a, "STORE"), dest)));
		assertArrayEquals(bytes(a, "STORE"), bytes(a, "loc2"));

		Path xml = v.dir.resolve("vault.xml");
		Files.writeString(xml, Files.readString(xml).replace("<store name=\"STORE\"", "<store pushonly=\"true\" name=\"STORE\""));
		LogicalFile b = file("F1002-1");
		b.locationOverride = "loc2";
		StreamMngmtPolicy policy = new StreamMngmtPolicy();
		policy.probe = new ProbeBackend(fcsa, "copy");
		List<PhysicalFile> made = FcsCopyHandler.processCopy(fcsa, null, List.of(new CopyPair(at(b, "STORE"), b)), policy);
		assertEquals("loc2", made.get(0).location);
		assertArrayEquals(bytes(b, "STORE"), Files.readAllBytes(path(made.get(0))));
		assertNull(at(b, "loc2"));

		HostFile same = new HostFile("1001", "generic", "same.txt");
		same.store = "STORE";
		LogicalFile c = file("F1003-1");
		c.locationOverride = "loc2";
		// a copy inside STORE beside one to loc2 (the loc2 group is met first): each copied once
		CopyPair inStore = new CopyPair(at(a, "STORE"), same);
		assertEquals(2, FcsCopyHandler.processCopy(fcsa, null, List.of(inStore, new CopyPair(at(c, "STORE"), c)), policy).size());
		assertEquals(1, new HashSet<>(List.of(inStore, new CopyPair(at(a, "STORE"), same))).size());
	}

	@Test
	void replicate() throws Exception {
		List<LogicalFile> l = List.of(file("F1002-1"), file("F1003-1"));
		List<CopyPair> pairs = new ArrayList<>();
		for (LogicalFile lf : l) {
			LogicalFile dest = file(lf.fileID);
			dest.locationOverride = "loc3";
			pairs.add(new CopyPair(at(lf, "STORE"), dest));
		}
		String[] hashes = FcsHandler.mreplicate(fcsa, null, pairs, true, null).split("\\|");
		for (int i = 0; i < 2; i++) {
			assertArrayEquals(bytes(l.get(i), "STORE"), Files.readAllBytes(Path.of(fcsa.getLocationDef("loc3", "STORE").getPath(), hashes[i])));
		}
		FcsCheckoutHandler.doReplication(fcsa, List.of(file("F1004-1")), "loc3");
		assertArrayEquals(bytes(file("F1004-1"), "STORE"), bytes(file("F1004-1"), "loc3"));
	}

	@Test
	void checksums() throws Exception {
		LogicalFile a = file("F1001-1"), b = file("F1002-1");
		PhysicalFile pa = at(a, "STORE"), pb = at(b, "STORE");
		String sa = a.checksum, sb = b.checksum;
		assertEquals(List.of(sa, sb), FcsHandler.doChecksum(fcsa, fcsa.getLocationDef("STORE", "STORE"), List.of(pa, pb), new ProbeBackend(fcsa, "t")));
		pa.logical.checksum = pb.logical.checksum = null;
		FcsHandler.fcsFileRechecksumList(fcsa, List.of(pa, pb));
		assertEquals(List.of(sa, sb), List.of(pa.logical.checksum, pb.logical.checksum));
		assertEquals(sb, pb.rechecksum(fcsa));

		String copy = pa.hashname.substring(0, 6) + "same.txt";
		Files.copy(path(pa), path(pa).resolveSibling("same.txt"));
		assertEquals("2|0|1|0|0", FcsHandler.groupIdenticalFiles(fcsa, "STORE", "STORE", List.of(pa.hashname, pb.hashname, copy, pa.hashname)));

		Files.writeString(path(pb), "x".repeat(44));
		Files.delete(path(pa));
		assertEquals(List.of(1, 1), List.of(pb.validaterechecksum(fcsa, null), pa.validateexist(fcsa, null)));
	}

	@Test
	void validate() throws Exception {
		List<LogicalFile> l = List.of(file("F1001-1"), file("F1002-1"));
		FcsCheckoutHandler.doReplication(fcsa, l, "loc2");
		List<PhysicalFile> pfs = List.of(at(l.get(0), "loc2"), at(l.get(1), "loc2"));
		Files.delete(path(pfs.get(0)));
		List<String> seen = new ArrayList<>();
		String restore = tmp.resolve("restore.txt").toString();
		ValidateHandler.doValidate(fcsa, fcsa.getLocationDef("loc2", "STORE"), pfs, new ProbeBackend(fcsa, "t"), new ValidateCallback(restore, seen::add));
		assertEquals(List.of("FAILED: validating existence of file  alias " + pfs.get(0).hashname + " at store STORE location loc2"), seen);
		assertEquals("F1001-1\nloc2\nSTORE\n", Files.readString(Path.of(restore)));
		ValidateHandler.restore(fcsa, restore, true);
		assertNotNull(at(l.get(0), "loc2"));
		ValidateHandler.restore(fcsa, restore, false);
		assertNull(at(l.get(0), "loc2"));
		assertNotNull(at(l.get(0), "STORE"));

		assertTrue(ValidateHandler.validatefcsFS(fcsa, "STORE", "loc2").endsWith("SUCCEEDED"));
		assertTrue(ValidateHandler.validatefcsTransfer(fcsa, "STORE", "STORE", "loc2").endsWith("SUCCEEDED"));
		assertEquals("", ValidateHandler.validatefcsCert(fcsa, "STORE", "loc2", true));
	}

	@Test
	void refusals() throws Exception {
		String receipt = upload(new HostFile("1002", "generic", "x.txt"), null, "x".getBytes());
		Exception e = assertThrows(Exception.class, () -> FcsCheckinHandler.processCheckin(fcsa, List.of(new HostFile("1002", "generic", "y.txt")), receipt, true));
		assertEquals("Keys present in the receipt, but not in the BOP list or exclude list: generic::x.txt.\n"
				+ "Keys present in the Bop list, but not in the receipt: generic::y.txt.\nImpossible to corelate receipt with the BOP list", e.getMessage());

		PhysicalFile p = at(file("F1001-1"), "STORE");
		e = assertThrows(Exception.class, () -> FcsHandler.doChecksum(fcsa, fcsa.getLocationDef("loc2", "STORE"), List.of(p), new ProbeBackend(fcsa, "t")));
		assertEquals("Incoherent result expect location loc2 for " + p, e.getMessage());

		Path xml = v.dir.resolve("vault.xml");
		Files.writeString(xml, Files.readString(xml).replace("<store name=\"STORE\"", "<store filter=\"f\" name=\"STORE\""));
		e = assertThrows(Exception.class, () -> FcsCheckinHandler.processRefFile(fcsa, "STORE", null, new TicketParam(), List.of()));
		assertEquals("processRefFile service not available on store STORE because of its filter f", e.getMessage());
	}
}
