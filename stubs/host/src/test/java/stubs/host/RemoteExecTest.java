package stubs.host;

import static org.junit.jupiter.api.Assertions.*;

import com.lanvebex.fcs.backend.FcsAbstraction;
import com.lanvebex.fcs.backend.FcsAbstractionFactory;
import com.lanvebex.fcs.backend.FcsCommonFunctions;
import com.matrixone.fcs.common.ExecData;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RemoteExecTest {
	@TempDir
	Path tmp;

	@Test
	void processRemoteExec() throws Exception {
		try (SampleVault v = new SampleVault(tmp)) {
			ExecData call = new ExecData("loc2", "STORE", "java.lang.String", new String[] { "file" }, "concat", new String[] { "-replication" });
			assertEquals("file-replication", FcsCommonFunctions.processRemoteExec(FcsAbstractionFactory.getAbstraction(null, "creator"), call, null));
		}
	}

	@Test
	void linkDir() throws Exception {
		try (SampleVault v = new SampleVault(tmp)) {
			assertFalse(Files.exists(v.dir.resolve("loc3")));
			FcsCommonFunctions.linkDir(FcsAbstractionFactory.getAbstraction(null, "creator"), "STORE", "loc3");
			assertTrue(Files.isDirectory(v.dir.resolve("loc3")));
		}
	}

	@Test
	void errorPaths() throws Exception {
		try (SampleVault v = new SampleVault(tmp)) {
			FcsAbstraction abs = FcsAbstractionFactory.getAbstraction(null, "creator");
			ExecData call = new ExecData("STORE", "STORE", "no.such.Tool", null, "run", null);
			assertTrue(assertThrows(Exception.class, () -> FcsCommonFunctions.processRemoteExec(abs, call, null)).getMessage().contains("no.such.Tool"));
			assertThrows(Exception.class, () -> FcsCommonFunctions.linkDir(abs, "STORE", "nowhere"));
		}
	}
}
