/*
 * Runs Main on the sample vault's rule files and checks what the sync copies, reading back the
 * copies the vault records for each location; it also checks trigger timing on its own. Main keeps
 * its control in a static field, so each started run is stopped with doStop before the next. The
 * waits give up after 20 seconds.
 */
package com.lanvebex.fcs.syncserver;

import static org.junit.jupiter.api.Assertions.*;

import com.lanvebex.fcs.backend.LocationDef;
import com.lanvebex.fcs.backend.model.PhysicalFile;
import com.lanvebex.fcs.syncserver.rule.DailySyncTrigger;
import com.lanvebex.fcs.syncserver.rule.DelaySyncTrigger;
import com.lanvebex.fcs.syncserver.rule.SizeSyncTrigger;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.host.SampleVault;

class SyncJobTest {
	@TempDir
	Path tmp;

	static void await(Callable<Boolean> done) throws Exception {
		// This is the same 50 ms poll as in MainCloudTest, but it takes a Callable so that the
		// condition may throw.
		for (long end = System.currentTimeMillis() + 20000; !done.call(); Thread.sleep(50)) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
		}
	}

	/** File id to the bytes of its copy at the location, as the vault records it. */
	static Map<String, byte[]> held(String location) throws Exception {
		Map<String, byte[]> m = new HashMap<>();
		// Signs in as creator without a tenant on its own abstraction, which is closed once the
		// listing is read.
		try (FcsSyncServerAbstraction abs = FcsSyncServerAbstractionFactory.getAbstraction("creator", null, "creator", null, null, true)) {
			LocationDef l = abs.getFCSAbstraction().getLocationDef(location, "STORE");
			for (Iterator<PhysicalFile> it = abs.getFCSAbstraction().listFiles(l, null); it.hasNext();) {
				PhysicalFile p = it.next();
				// The bytes are read from disk at the location path plus the hashname, so a
				// recorded copy whose file is absent fails the test.
				m.put(p.logical.fileID, Files.readAllBytes(Path.of(l.getPath(), p.hashname)));
			}
		}
		return m;
	}

	/** Runs Main on the rule file, checking rules every second, and returns the control it holds. */
	static FCSSyncControl start(Path rules) throws Exception {
		Main.main(new String[] { "-user", "creator", "-password", "creator", "-ruleFiles", rules.toString(), "-rulesCheckSecondElapse", "1" });
		// Main returns once it has started, and the control it leaves keeps running until doStop.
		return Main.syncControl;
	}

	static boolean ran(FCSSyncControl c) {
		// A rule that has never finished counts as not run; with no rules at all, allMatch gives
		// true.
		return c.getFeeder().getRules().stream().allMatch(r -> r.getLastFinishedRunDate() != null);
	}

	/** Starts Main on the rules, waits for their first run to end and stops it. */
	FCSSyncControl runOnce(String rules) throws Exception {
		// Each call overwrites run.xml, so only the latest rules are on disk.
		FCSSyncControl c = start(Files.writeString(tmp.resolve("run.xml"), rules));
		try {
			await(() -> ran(c));
		} finally {
			c.doStop();
		}
		return c;
	}

	@Test
	void mainCopiesMissingFiles() throws Exception {
		try (SampleVault v = new SampleVault(tmp)) {
			FCSSyncControl c = start(tmp.resolve("rules.xml"));
			try {
				await(() -> ran(c));
				Map<String, byte[]> store = held("STORE"), loc2 = held("loc2");
				// The sample store holds six files, and all of them must reach loc2 with the same
				// ids and bytes.
				assertEquals(6, loc2.size());
				assertEquals(store.keySet(), loc2.keySet());
				loc2.forEach((id, bytes) -> assertArrayEquals(store.get(id), bytes));
			} finally {
				c.doStop();
			}
		}
	}

	@Test
	void fcsDownCopiesNothing() throws Exception {
		try (SampleVault v = new SampleVault(tmp)) {
			// With the sample FCS stopped, the run fails: the rule counts one error and nothing is
			// recorded at loc2.
			v.fcs.stop();
			FCSSyncControl c = runOnce(Files.readString(tmp.resolve("rules.xml")));
			assertEquals(1, c.getFeeder().getRules().get(0).getCurrentErrorCount());
			assertTrue(held("loc2").isEmpty());
		}
	}

	@Test
	void queryAndFormatsSelectFiles() throws Exception {
		try (SampleVault v = new SampleVault(tmp)) {
			// The query rules copy to loc3 only the three file ids that the predicate selects.
			runOnce(Files.readString(tmp.resolve("rules-query.xml")));
			assertEquals(Set.of("F1001-1", "F1001-2", "F1002-1"), held("loc3").keySet());
			// Adding a formats element limits the copy to loc2 to pdf files, here F1001-2 and
			// F1003-2.
			runOnce(Files.readString(tmp.resolve("rules.xml")).replace("<concurrency>", "<formats>pdf</formats><concurrency>"));
			assertEquals(Set.of("F1001-2", "F1003-2"), held("loc2").keySet());
		}
	}

	@Test
	void mainRefusesWrongPasswordAndUnknownStoreOrLocation() throws Exception {
		try (SampleVault v = new SampleVault(tmp)) {
			String rules = Files.readString(tmp.resolve("rules.xml"));
			Path file = tmp.resolve("bad.xml");
			// Each case gives the password, the text to replace, its replacement and the expected
			// message; the first case replaces "" with "", so the rules are unchanged and only the
			// password is wrong.
			for (String[] c : new String[][] { { "x", "", "", "Wrong password for user creator" },
					{ "creator", "<store>STORE", "<store>NOPE", "<NOPE> is not a store, check spelling" },
					{ "creator", "<dest>loc2", "<dest>NOPE", "<NOPE> is not a location for store STORE" } }) {
				Files.writeString(file, rules.replace(c[1], c[2]));
				String[] args = { "-user", "creator", "-password", c[0], "-ruleFiles", file.toString() };
				assertEquals(c[3], assertThrows(Exception.class, () -> Main.main(args)).getMessage());
			}
		}
	}

	@Test
	void triggers() throws Exception {
		Calendar now = Calendar.getInstance(), before = (Calendar) now.clone();
		// A daily time 2 s in the past is ready; 12 s in the past is outside the trigger's window,
		// so it fires only shortly after its time of day.
		before.add(Calendar.SECOND, -2);
		DailySyncTrigger daily = new DailySyncTrigger(before, 1000);
		assertTrue(daily.isReadyToRun(null, null));
		before.add(Calendar.SECOND, -10);
		assertFalse(new DailySyncTrigger(before, 1000).isReadyToRun(null, null), "past the window");
		// A run recorded now blocks another run today, while a last run a week ago makes it ready
		// again.
		daily.setLastRunDate(now);
		assertFalse(daily.isReadyToRun(null, null), "ran today");
		Calendar weekAgo = (Calendar) now.clone();
		weekAgo.add(Calendar.DAY_OF_YEAR, -7);
		daily.setLastRunDate(weekAgo);
		assertTrue(daily.isReadyToRun(null, null), "ran a week ago");

		DelaySyncTrigger delay = new DelaySyncTrigger(60000);
		assertTrue(delay.isReadyToRun(null, null), "never ran");
		delay.setLastRunDate(before);
		// With a start 12 s ago and no recorded finish, the 60000 ms delay has not passed, so the
		// trigger is not ready.
		assertFalse(delay.isReadyToRun(null, null), "still running");
		Calendar old = (Calendar) before.clone();
		old.add(Calendar.MINUTE, -2);
		delay.setLastRunDate(old);
		delay.setLastFinishedRunDate(before);
		// The start is over two minutes old but the finish only 12 s, and the trigger is still not
		// ready, so the delay counts from the finish.
		assertFalse(delay.isReadyToRun(null, null), "delay counts from the finish");
		before.add(Calendar.MINUTE, -1);
		delay.setLastFinishedRunDate(before);
		assertTrue(delay.isReadyToRun(null, null));

		try (SampleVault v = new SampleVault(tmp);
				FcsSyncServerAbstraction abs = FcsSyncServerAbstractionFactory.getAbstraction("creator", null, "creator", null, null, true)) {
			FCSSyncFlow flow = new FCSSyncFlow("STORE", "STORE", "loc2");
			// In the sample vault, 201 bytes wait to go from STORE to loc2; a threshold of 201
			// fires and 202 does not, so the trigger fires at or above its size.
			assertTrue(new SizeSyncTrigger(201).isReadyToRun(abs, flow), "201 bytes to copy");
			assertFalse(new SizeSyncTrigger(202).isReadyToRun(abs, flow));
		}
	}
}
