package stubs.host;

import static org.junit.jupiter.api.Assertions.*;

import com.lanvebex.fcs.backend.FcsAbstraction;
import com.lanvebex.fcs.backend.FcsAbstractionFactory;
import com.lanvebex.fcs.backend.LocationDef;
import com.lanvebex.fcs.backend.LocationFunctions;
import com.lanvebex.fcs.backend.LocationFunctions.Mode;
import com.lanvebex.fcs.backend.OperationStatus;
import com.lanvebex.fcs.backend.OperationStatus.RunningStatus;
import com.lanvebex.fcs.backend.model.PhysicalFile;
import com.matrixone.fcs.common.FcsException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocationFunctionsTest {
	static final String SPEC = "17/47/1747cf617a2a0a1b947f1d486ba40cda7f57c3caf88.txt";
	static final String ORPHAN = "ab/cd/abcd0123456789abcdef0123456789abcdef0123456.txt";
	@TempDir
	Path tmp;
	List<String> out = new ArrayList<>();

	static final String TMP = System.getProperty("java.io.tmpdir");

	@BeforeEach
	void indexDownloadsHere() {
		System.setProperty("java.io.tmpdir", tmp.toString());
	}

	@AfterEach
	void restoreTmp() {
		System.setProperty("java.io.tmpdir", TMP);
	}

	LocationFunctions store() throws Exception {
		LocationFunctions lf = new LocationFunctions(FcsAbstractionFactory.getAbstraction(null, "creator"), "STORE", "STORE");
		lf.setPrinter(out::add);
		return lf;
	}

	static RunningStatus status() {
		return OperationStatus.RunningStatus.newRunningStatus();
	}

	/** A file at the location written two days ago. */
	static Path old(Path dir, String name) throws Exception {
		Path p = dir.resolve(name);
		Files.createDirectories(p.getParent());
		Files.writeString(p, "left behind");
		Files.setLastModifiedTime(p, FileTime.from(Instant.now().minusSeconds(2 * 86400)));
		return p;
	}

	@Test
	void generationFileIndex() throws Exception {
		try (SampleVault v = new SampleVault(tmp.resolve("s"))) {
			store().generationFileIndex(false, 0);
			String index = Files.readString(v.dir.resolve("store/store_index.xml"));
			assertTrue(index.matches("(?s)<store timestamp=.*<dir name=\"17\">\\s*<dir name=\"47\">\\s*<file date=.* name=\"1747.*"), index);
			assertEquals(6, index.split("<file ").length - 1);
		}
	}

	@Test
	void validateFileExistInEachMode() throws Exception {
		try (SampleVault v = new SampleVault(tmp.resolve("s"))) {
			Files.delete(v.dir.resolve("store").resolve(SPEC));
			LocationFunctions lf = store();
			assertEquals(0, lf.validateFileExist(null, null, null, Mode.FORCEINDEX));
			for (boolean index : new boolean[] { false, true }) {
				if (index) {
					lf.generationFileIndex(false, 0);
				}
				for (Mode m : index ? Mode.values() : new Mode[] { Mode.INDEX, Mode.NOINDEX }) {
					RunningStatus st = status();
					assertEquals(1, lf.validateFileExist(null, null, st.getId(), m), m.toString());
					assertEquals(List.of(6L, 6L, 1L), List.of(st.getMaxValue(), st.getCurValue(), st.getCurCount()));
					assertTrue(st.getEnd() >= st.getStart() && st.getStart() > 0);
				}
			}
			assertEquals(6, out.size());
			out.forEach(l -> assertEquals("FAILED: validating existence of file  alias " + SPEC + " at store STORE location STORE", l));
		}
	}

	@Test
	void validateOrphanInEachMode() throws Exception {
		try (SampleVault v = new SampleVault(tmp.resolve("s"))) {
			Path store = v.dir.resolve("store"), orphan = old(store, ORPHAN), odd = old(store, "notes.txt");
			LocationFunctions lf = store();
			assertEquals(0, lf.validateOrphan(null, false, true, Mode.FORCEINDEX));
			assertEquals(1, lf.validateOrphan(null, false, true, Mode.INDEX));
			assertEquals(1, lf.validateOrphan(null, false, false, Mode.NOINDEX));
			lf.generationFileIndex(false, 0);
			for (Mode m : Mode.values()) {
				assertEquals(1, lf.validateOrphan(null, false, true, m));
			}
			assertEquals(List.of("notes.txt  <-- Not to be deleted: Filename pattern invalid", ORPHAN + "  <-- To be deleted"),
					out.subList(0, 2));
			assertEquals(ORPHAN, out.get(2));
			assertEquals(1, lf.validateOrphan("ab", true, false, Mode.INDEX));
			assertEquals(ORPHAN + "  <-- Deleted", out.get(out.size() - 1));
			assertFalse(Files.exists(orphan));
			assertTrue(Files.exists(odd) && Files.exists(store.resolve(SPEC)));
		}
	}

	@Test
	void staleIndexWhenTheDownloadFails() throws Exception {
		try (SampleVault v = new SampleVault(tmp.resolve("s"))) {
			Path store = v.dir.resolve("store");
			old(store, ORPHAN);
			LocationFunctions lf = store();
			lf.generationFileIndex(false, 0);
			assertEquals(0, lf.validateFileExist(null, null, null, Mode.INDEX));
			Files.delete(store.resolve(SPEC));
			Files.delete(store.resolve(ORPHAN));
			lf.generationFileIndex(false, 0);
			Path xml = v.dir.resolve("vault.xml");
			Files.writeString(xml, Files.readString(xml).replace("<store name=\"STORE\"", "<store pushonly=\"true\" name=\"STORE\""));
			assertThrows(Exception.class, () -> lf.validateFileExist(null, null, null, Mode.INDEX));
			assertThrows(Exception.class, () -> lf.validateOrphan(null, false, true, Mode.INDEX));
		}
	}

	/** The files the vault records at a location, each checked against the size of its copy there. */
	static List<String> held(SampleVault v, String location) throws Exception {
		FcsAbstraction abs = FcsAbstractionFactory.getAbstraction(null, "creator");
		List<String> names = new ArrayList<>();
		for (Iterator<PhysicalFile> it = abs.listFiles(abs.getLocationDef(location, "STORE"), null); it.hasNext();) {
			PhysicalFile p = it.next();
			assertEquals(p.logical.size, Files.size(v.dir.resolve(location.equals("STORE") ? "store" : location).resolve(p.hashname)));
			names.add(p.logical.name);
		}
		return names;
	}

	static List<Path> files(Path dir) throws Exception {
		try (Stream<Path> all = Files.walk(dir)) {
			return all.filter(Files::isRegularFile).toList();
		}
	}

	@Test
	void sync() throws Exception {
		try (SampleVault v = new SampleVault(tmp.resolve("s"))) {
			RunningStatus st = status();
			store().sync("loc2", 4, st.getId(), false);
			assertEquals(List.of(2L, 53L), List.of(st.getCurValue(), st.getCurCount()));
			assertEquals(held(v, "STORE"), held(v, "loc2"));
			assertEquals(6, held(v, "loc2").size());
		}
	}

	@Test
	void purge() throws Exception {
		try (SampleVault v = new SampleVault(tmp.resolve("s"))) {
			store().sync("loc2", 10, null, false);
			List<String> all = held(v, "STORE");
			Date jan = Date.from(Instant.parse("2024-01-01T00:00:00Z")), now = new Date();
			store().purge("loc3", jan, Date.from(Instant.parse("2024-02-01T00:00:00Z")), 4, false, null, false, true);
			assertEquals(List.of(), held(v, "STORE"));
			assertEquals(all, held(v, "loc3"));
			assertEquals(List.of(), files(v.dir.resolve("store")));
			LocationFunctions loc2 = new LocationFunctions(FcsAbstractionFactory.getAbstraction(null, "creator"), "STORE", "loc2");
			List<Path> copies = files(v.dir.resolve("loc2"));
			loc2.purge("loc3", jan, now, 4, false, "", false, false);
			assertEquals(List.of(), held(v, "loc2"));
			assertEquals(all, held(v, "loc3"));
			assertEquals(6, copies.size());
			assertTrue(copies.stream().noneMatch(Files::exists));
		}
	}

	@Test
	void listLocation() throws Exception {
		try (SampleVault v = new SampleVault(tmp.resolve("s"))) {
			FcsAbstraction abs = FcsAbstractionFactory.getAbstraction(null, "creator");
			assertEquals(List.of("loc2", "loc3", "STORE"), LocationFunctions.listLocation(abs, "STORE").stream().map(LocationDef::getName).toList());
		}
	}

	@Test
	void errorPaths() throws Exception {
		try (SampleVault v = new SampleVault(tmp.resolve("s"))) {
			FcsAbstraction abs = FcsAbstractionFactory.getAbstraction(null, "creator");
			assertThrows(FcsException.class, () -> new LocationFunctions(abs, "STORE", "nowhere"));
			LocationFunctions lf = store();
			assertEquals(0, lf.validateFileExist(null, null, null, Mode.CLOUDINDEX));
			assertEquals(List.of("ERROR: File index file do not exist"), out);
			lf.purge("STORE", null, null, 4, false, null, false, true);
			assertEquals(6, held(v, "STORE").size());
			Files.writeString(v.dir.resolve("loc3"), "not a folder");
			lf.purge("loc3", null, null, 4, false, null, true, true);
			assertEquals(6, held(v, "STORE").size());
			Files.delete(v.dir.resolve("store").resolve(SPEC));
			assertThrows(Exception.class, () -> lf.sync("loc2", 1, null, false));
			RunningStatus st = status();
			lf.sync("loc2", 1, st.getId(), true);
			assertEquals(OperationStatus.Status.Result.failed, st.getResult());
			assertEquals(5, held(v, "loc2").size());
		}
	}
}
