package stubs.host;

import static org.junit.jupiter.api.Assertions.*;

import com.lanvebex.fcs.backend.DeleteHandler;
import com.lanvebex.fcs.backend.FcsAbstraction;
import com.lanvebex.fcs.backend.FcsAbstractionFactory;
import com.lanvebex.fcs.backend.PostCommitHandler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeleteHandlerTest {
	@TempDir
	Path tmp;

	/** Queues the file, prepares and commits; answers the name of the thread the post-commit job ran on. */
	static String delete(FcsAbstraction abs, String hash, boolean threaded) throws Exception {
		PostCommitHandler h = new DeleteHandler();
		h.fcsRemoveFile(abs, "STORE", "STORE", hash);
		CompletableFuture<String> job = new CompletableFuture<>();
		h.addPostCommitJob(() -> job.complete(Thread.currentThread().getName()));
		h.prepare(abs, threaded);
		h.commit();
		return job.get(5, TimeUnit.SECONDS);
	}

	@Test
	void deletesAfterCommitThreadedAndInline() throws Exception {
		try (SampleVault v = new SampleVault(tmp)) {
			FcsAbstraction abs = FcsAbstractionFactory.getAbstraction(null, "creator");
			for (boolean threaded : new boolean[] { true, false }) {
				String hash = "ab/cd/abcd" + (threaded ? "1" : "2").repeat(39) + ".txt";
				Path p = v.dir.resolve("store").resolve(hash);
				Files.createDirectories(p.getParent());
				Files.writeString(p, "no longer recorded");
				assertEquals(threaded, delete(abs, hash, threaded).startsWith("PostCommitThread-"));
				for (long end = System.nanoTime() + 5_000_000_000L; threaded && Files.exists(p) && System.nanoTime() < end;) {
					Thread.sleep(20);
				}
				assertFalse(Files.exists(p));
			}
		}
	}

	@Test
	void recordedFileIsKept() throws Exception {
		try (SampleVault v = new SampleVault(tmp)) {
			String hash = LocationFunctionsTest.SPEC;
			delete(FcsAbstractionFactory.getAbstraction(null, "creator"), hash, false);
			assertTrue(Files.exists(v.dir.resolve("store").resolve(hash)));
		}
	}
}
