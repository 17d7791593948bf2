/*
 * Drives the sync server through its static control API. A start on the sample vault's rules.xml
 * runs until loc2 holds six files, and a stop then brings IsServerUp back to false. A stop with no
 * control prints an error instead of throwing. A start whose rules cannot be parsed throws and
 * leaves the server down.
 */
package com.lanvebex.fcs.syncserver;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.host.SampleVault;

class FCSSyncServerCtrlAPITest {
	@TempDir
	Path tmp;

	@Test
	void startReportStop() throws Exception {
		try (SampleVault v = new SampleVault(tmp)) {
			// The rules stream is the rules.xml that SampleVault writes into the temporary
			// directory.
			FCSSyncServerCtrlAPI.StartSyncServer("STORE", "creator", "creator", 0, 1, 0, Files.newInputStream(tmp.resolve("rules.xml")), null, 0, null);
			try {
				SyncJobTest.await(() -> SyncJobTest.held("loc2").size() == 6);
				assertTrue(FCSSyncServerStatus.IsServerUp());
			} finally {
				// The stop sits in finally so that a failed wait does not leave the server running
				// into the next test.
				FCSSyncServerCtrlAPI.StopSyncServer("STORE", "creator", "creator");
			}
			// This is polled rather than asserted, because the server may report itself down only
			// some time after StopSyncServer returns.
			SyncJobTest.await(() -> !FCSSyncServerStatus.IsServerUp());
		}
	}

	@Test
	void stopBeforeStartAndBadRules() throws Exception {
		// Clearing the static control makes the stop below take its path for a missing control.
		FCSSyncServerCtrlAPI._syncControl = null;
		PrintStream err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Standard error is captured because the missing-control case is reported there, not
		// thrown.
		System.setErr(new PrintStream(buf, true));
		try {
			FCSSyncServerCtrlAPI.StopSyncServer("STORE", "creator", "creator");
		} finally {
			System.setErr(err);
		}
		assertTrue(buf.toString().contains("No syncControl created !"));
		assertFalse(FCSSyncServerStatus.IsServerUp());
		try (SampleVault v = new SampleVault(tmp)) {
			assertThrows(Exception.class, () -> FCSSyncServerCtrlAPI.StartSyncServer("STORE", "creator", "creator", 0, 1, 0,
					new ByteArrayInputStream("<syncrules><syncrule".getBytes()), null, 0, null));
			assertFalse(FCSSyncServerStatus.IsServerUp());
		}
	}
}
