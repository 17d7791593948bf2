package stubs.host;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import stubs.fcs.FcsServer;

/**
 * A copy of the sample vault in a temporary folder, its locations served by an FCS stand-in
 * started in-process on a free port, and named by the vault setting while it is open.
 */
public class SampleVault implements AutoCloseable {
	public final FcsServer fcs;
	public final Path dir;

	public SampleVault(Path tmp) throws IOException {
		Path sample = Files.isDirectory(Path.of("sample")) ? Path.of("sample") : Path.of("../stubs/host/sample");
		fcs = FcsServer.start(0);
		try (Stream<Path> files = Files.walk(sample)) {
			for (Path from : (Iterable<Path>) files::iterator) {
				Path to = tmp.resolve(sample.relativize(from).toString());
				if (Files.isDirectory(from)) {
					Files.createDirectories(to);
				} else if (from.getFileName().toString().equals("vault.xml")) {
					Files.writeString(to, Files.readString(from).replace("http://localhost:8090", fcs.getUrl()));
				} else {
					Files.copy(from, to);
				}
			}
		}
		dir = tmp.resolve("vault");
		System.setProperty(HostProvider.VAULT, dir.toString());
	}

	@Override
	public void close() {
		fcs.stop();
		System.clearProperty(HostProvider.VAULT);
	}
}
