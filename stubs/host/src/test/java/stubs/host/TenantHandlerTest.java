package stubs.host;

import static org.junit.jupiter.api.Assertions.*;

import com.lanvebex.fcs.backend.FcsAbstraction;
import com.lanvebex.fcs.backend.FcsAbstractionFactory;
import com.lanvebex.fcs.backend.TenantHandler;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TenantHandlerTest {
	static final String PLAN = "d9/31/d9312ddb516777f731f06e15c338022b7828964125f.txt";
	@TempDir
	Path tmp;

	/** Puts acme's plan under the tenant's folder of the store and of loc2. */
	static Path tenantFiles(SampleVault v, String folder) throws Exception {
		for (String loc : new String[] { "loc2", "store" }) {
			Path p = v.dir.resolve(loc).resolve(folder).resolve(PLAN);
			Files.createDirectories(p.getParent());
			Files.copy(v.dir.resolve("acme/acme").resolve(PLAN), p);
		}
		return v.dir.resolve("store").resolve(folder);
	}

	@Test
	void copyTenantFile() throws Exception {
		try (SampleVault v = new SampleVault(tmp)) {
			tenantFiles(v, "tenant_acme");
			assertEquals("acme2", TenantHandler.copyTenantFile(FcsAbstractionFactory.getAbstraction(null, "creator"), "acme", "acme2"));
			for (String loc : new String[] { "loc2", "store" }) {
				for (String t : new String[] { "tenant_acme", "tenant_acme2" }) {
					assertEquals("ACME plan, released.\n", Files.readString(v.dir.resolve(loc).resolve(t).resolve(PLAN)));
				}
			}
		}
	}

	@Test
	void deleteTenantFile() throws Exception {
		try (SampleVault v = new SampleVault(tmp)) {
			Path acme = tenantFiles(v, "tenant_acme"), global = tenantFiles(v, "tenant_global");
			FcsAbstraction abs = FcsAbstractionFactory.getAbstraction(null, "creator");
			assertEquals("acme", TenantHandler.deleteTenantFile(abs, "acme"));
			assertFalse(Files.exists(acme) || Files.exists(v.dir.resolve("loc2/tenant_acme")));
			assertTrue(Files.exists(global.resolve(PLAN)));
			assertEquals("tenant_global", TenantHandler.deleteTenantFile(abs, ""));
			assertFalse(Files.exists(global));
		}
	}

	@Test
	void moveTenant() throws Exception {
		try (SampleVault v = new SampleVault(tmp)) {
			Path acme = tenantFiles(v, "tenant_acme");
			FcsAbstraction abs = FcsAbstractionFactory.getAbstraction(null, "creator");
			TenantHandler.moveTenant(abs, "acme", "acme3", "T0001", "T0003", abs.getLocationDef("STORE", "STORE"));
			assertFalse(Files.exists(acme));
			assertEquals("ACME plan, released.\n", Files.readString(v.dir.resolve("store/tenant_acme3").resolve(PLAN)));
			assertTrue(Files.exists(v.dir.resolve("loc2/tenant_acme").resolve(PLAN)));
		}
	}
}
