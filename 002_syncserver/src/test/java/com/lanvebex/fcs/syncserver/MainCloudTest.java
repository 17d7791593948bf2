/*
 * Runs MainCloud on the sample vault's tenants and checks what it replicates and what it writes to
 * trace/fcssyncserver.status. It then feeds a tenant vault's DB rule rows to a feeder and checks
 * the rules built from them. The first test works in stages on the vault files while MainCloud
 * runs on a daemon thread: a wrong tenant key, then the right one, then a tenant made inactive.
 * The helpers edit files by plain text replacement and poll for up to 20 seconds.
 */
package com.lanvebex.fcs.syncserver;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.host.SampleVault;

class MainCloudTest {
	/**
	 * Every occurrence is replaced; if the marker is absent the file is rewritten unchanged, so a
	 * mistyped marker only shows up later as a poll timeout.
	 */
	static void edit(Path file, String from, String to) throws IOException {
		Files.writeString(file, Files.readString(file).replace(from, to));
	}

	static String read(Path file) {
		try {
			return Files.readString(file);
		} catch (IOException e) {
			// A file that is missing or not yet written reads as empty, so polls on it keep
			// waiting instead of throwing.
			return "";
		}
	}

	static void poll(BooleanSupplier done) throws InterruptedException {
		// The condition is checked every 50 ms, and the assertion fails once 20000 ms have passed
		// without it holding.
		for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(50)) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
		}
	}

	static Set<String> contents(Path dir) throws IOException {
		try (Stream<Path> s = Files.walk(dir)) {
			// The result is a set of contents, so trees holding the same bytes under different
			// file names or layouts compare equal, and duplicate contents collapse.
			return s.filter(Files::isRegularFile).map(MainCloudTest::read).collect(Collectors.toSet());
		}
	}

	@Test
	void scansReplicateActiveTenantsAndWriteStatus(@TempDir Path tmp) throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// the user's password opens the root vault but is not the tenants' key
		System.setProperty("fcs.secret.password", "creator");
		// Exceptions from main are swallowed so that the thread simply ends, for example when it
		// is interrupted in the finally block.
		Thread t = new Thread(() -> {
			try {
				MainCloud.main(new String[] { "-syncdelay", "1" });
			} catch (Exception e) {
			}
		});
		try (SampleVault v = new SampleVault(tmp)) {
			// a DB rule row that cannot be read does not keep the tenant's cloud rule from running
			edit(v.dir.resolve("initech/vault.xml"), "</vault>", "<dbrule id=\"Rbad\" name=\"bad\" modified=\"m\" triggerType=\"delay\" "
					+ "triggerValue=\"00:01\" store=\"INITECH\" locationSource=\"INITECH\" locationDestination=\"site2\" concurrency=\"two\"/></vault>");
			System.setErr(new PrintStream(log, true));
			t.setDaemon(true);
			t.start();
			Path root = v.dir.resolve("vault.xml"), status = v.dir.resolve("trace/fcssyncserver.status");
			// The root vault's secret is still sample-secret, while the password is "creator", so
			// every tenant is refused until the next edit makes the secret equal the password.
			poll(() -> log.toString().contains("Wrong secret key for tenant acme"));
			edit(root, "secret=\"sample-secret\"", "secret=\"creator\"");
			Set<String> seen = new HashSet<>();
			// The expected entries are acme with 2 files of 41 bytes in all and initech with 1
			// file of 26 bytes, each with a successful last run.
			List<String> tenants = List.of("<name>acme</name><lastOK>true</lastOK><size>41</size><count>2</count>",
					"<name>initech</name><lastOK>true</lastOK><size>26</size><count>1</count>");
			// The status file is rewritten over time, so tenants seen in any snapshot accumulate
			// in seen; addAll is true only when a tenant is new, which is the only moment the
			// count can reach two.
			poll(() -> seen.addAll(tenants.stream().filter(read(status)::contains).toList()) && seen.size() == 2);
			String s = read(status);
			// After both have been seen, one single snapshot must hold both tenants, in either
			// order, with zero unfinished feeders.
			assertTrue(s.matches("<FCSSyncServerStatus><Date>.+</Date><timestamp>\\d+</timestamp><notendedfeedercount>0</notendedfeedercount>"
					+ "<Tenant><name>(acme|initech)</name>.*</Tenant><Tenant><name>(acme|initech)</name>.*</Tenant></FCSSyncServerStatus>"), s);
			for (String tenant : List.of("acme", "initech")) {
				// For each tenant, site2 ends up with the same set of file contents as the
				// tenant's own store directory.
				assertEquals(contents(v.dir.resolve(tenant + "/" + tenant)), contents(v.dir.resolve(tenant + "/site2")));
			}
			// Acme's vault must record at least two copies at site2.
			assertTrue(read(v.dir.resolve("acme/vault.xml")).matches("(?s).*<copy[^>]*location=\"site2\".*<copy[^>]*location=\"site2\".*"));
			// This waits until a dbrule row in acme's vault has a lastEnd starting with a
			// four-digit year, so DB rules run and record their end.
			poll(() -> read(v.dir.resolve("acme/vault.xml")).matches("(?s).*<dbrule[^>]*lastEnd=\"\\d{4}-.*"));
			// Marks the tenant with id T0003 inactive; the poll then expects initech to drop out
			// of the status while acme stays.
			edit(root, "\"T0003\" active=\"true\"", "\"T0003\" active=\"false\"");
			poll(() -> read(status).contains("<name>acme</name>") && !read(status).contains("initech"));
		} finally {
			// The thread is interrupted again every 100 ms until it ends, since a single interrupt
			// may arrive between its checks.
			while (t.isAlive()) {
				t.interrupt();
				t.join(100);
			}
			System.setErr(err);
			// The property is cleared so that later tests do not sign in with it.
			System.clearProperty("fcs.secret.password");
		}
	}

	@Test
	void dbRuleRowsBecomeRules(@TempDir Path tmp) throws Exception {
		// The weekly row names Monday, and the parsing of weekday names depends on the default
		// locale.
		Locale.setDefault(Locale.US);
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		try (SampleVault v = new SampleVault(tmp)) {
			Path acme = v.dir.resolve("acme/vault.xml");
			// There is one row per trigger type, with the id "R" plus the type; hourly is not a
			// type the feeder knows.
			List<String> triggers = List.of("monthly 15 10:30", "weekly Monday 10:30", "daily 10:30", "delay 01:30", "size 1000", "hourly 1");
			String rows = triggers.stream().map(r -> r.split(" ", 2)).map(r -> "<dbrule id=\"R" + r[0] + "\" name=\"r\" modified=\"m\" triggerType=\""
					+ r[0] + "\" triggerValue=\"" + r[1] + "\" store=\"ACME\" locationSource=\"ACME\" locationDestination=\"site2\"/>").collect(Collectors.joining());
			edit(acme, "</vault>", rows + "</vault>");
			// Only the monthly row gets start and end dates.
			edit(acme, "triggerType=\"monthly\"", "lastStart=\"2026-01-01T00:00:00Z\" lastEnd=\"2026-01-01T00:00:00Z\" triggerType=\"monthly\"");
			FCSSyncControl control = new FCSSyncControl(1, 60, false, "acme", "creator", "acme", "sample-secret", null, null, true);
			FCSSyncFeeder feeder = control.getFeeder();
			System.setErr(new PrintStream(log, true));
			feeder.updateDBRules(control.createContext("test"));
			// The first five rows must come back as the same "type value" text, each with the flow
			// ACME to site2.
			for (String trigger : triggers.subList(0, 5)) {
				DBrule r = feeder._dbrules.get("R" + trigger.split(" ")[0]);
				assertEquals(trigger, r.rule.getTrigger().getType() + " " + r.rule.getTrigger().getValue());
				assertEquals(new FCSSyncFlow("ACME", "ACME", "site2"), r.rule.getFlow());
			}
			assertNotNull(feeder._dbrules.get("Rmonthly").rule.getLastFinishedRunDate());
			assertNull(feeder._dbrules.get("Rweekly").rule.getLastFinishedRunDate(), "no dates of the row before");
			// The hourly row is dropped with a logged message while the other rows are still
			// built.
			assertFalse(feeder._dbrules.containsKey("Rhourly"));
			assertTrue(log.toString().contains("Unknow type of trigger hourly"));
			DBrule monthly = feeder._dbrules.get("Rmonthly"), daily = feeder._dbrules.get("Rdaily");
			// Only the daily row's modified stamp changes, from m to m2.
			edit(acme, "modified=\"m\" triggerType=\"daily\"", "modified=\"m2\" triggerType=\"daily\"");
			feeder.updateDBRules(control.createContext("test"));
			// An unchanged row keeps its DBrule object across updates; a new modified stamp makes
			// the feeder build a new one.
			assertSame(monthly, feeder._dbrules.get("Rmonthly"));
			assertNotSame(daily, feeder._dbrules.get("Rdaily"));
		} finally {
			System.setErr(err);
		}
	}
}
