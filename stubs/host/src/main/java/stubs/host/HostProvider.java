// Stand-in for the host's metadata backend: the providers the project's factories find through META-INF/services.
package stubs.host;

import com.lanvebex.fcs.backend.FcsAbstraction;
import com.lanvebex.fcs.backend.IFcsAbstractionProvider;
import com.lanvebex.fcs.syncserver.FcsSyncServerAbstraction;
import com.lanvebex.fcs.syncserver.IFcsSyncServerAbstractionProvider;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The vault directory comes from the system property, else the environment variable, FCS_VAULT.
 */
public class HostProvider extends IFcsSyncServerAbstractionProvider implements IFcsAbstractionProvider {
	public static final String VAULT = "FCS_VAULT";

	static File vaultDir() {
		String dir = System.getProperty(VAULT, System.getenv(VAULT));
		if (dir == null || dir.isBlank()) {
			throw new IllegalStateException("Set " + VAULT + " to the vault directory");
		}
		return new File(dir);
	}

	/**
	 * The sync server passes, by position: user, tenant (null outside the cloud), password or
	 * secret key, password file (read when no password is given), role, VPLM flag.
	 */
	@Override
	public FcsSyncServerAbstraction getAbstraction(String user, String tenant, String secret, String passwordFile, String role,
			boolean vplm) throws Exception {
		if (secret == null && passwordFile != null) {
			secret = Files.readString(Path.of(passwordFile)).trim();
		}
		return new HostSyncAbstraction(HostAbstraction.open(vaultDir(), user, tenant, secret, true));
	}

	/** The host has signed the user in already; the request is not read. */
	@Override
	public FcsAbstraction getAbstraction(HttpServletRequest request, String user) throws Exception {
		return HostAbstraction.open(vaultDir(), user, null, null, false);
	}

	@Override
	public FcsAbstraction getAdminAbstraction(String host, String port, String droid, String password, String type) {
		throw new UnsupportedOperationException("getAdminAbstraction");
	}
}
