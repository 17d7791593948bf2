// Stand-in for the host program and its client: checks a local file in through the backend, checks it out and prints both checksums.
package stubs.host;

import com.lanvebex.fcs.backend.FcsAbstraction;
import com.lanvebex.fcs.backend.FcsAbstractionFactory;
import com.lanvebex.fcs.backend.FcsCheckinElement;
import com.lanvebex.fcs.backend.FcsCheckinHandler;
import com.lanvebex.fcs.backend.FcsCheckoutHandler;
import com.lanvebex.fcs.backend.FcsCheckoutOptions;
import com.lanvebex.fcs.backend.FcsTicketWrapper;
import com.lanvebex.fcs.backend.model.LogicalFile;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

/**
 * {@code Example <file>}: checks the file in as a file of the business object 1001 of the vault
 * FCS_VAULT names, checks it out from its FCS and prints the MD5 of the bytes sent and received.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		Path path = Path.of(args[0]);
		byte[] sent = Files.readAllBytes(path);
		FcsAbstraction fcsa = FcsAbstractionFactory.getAbstraction(null, "creator");
		List<LogicalFile> files = List.of(new HostFile("1001", "generic", path.getFileName().toString()));
		FcsTicketWrapper in = FcsCheckinHandler.processCheckinStart(fcsa, List.of(new FcsCheckinElement(files.get(0))));
		FcsCheckinHandler.processCheckin(fcsa, files, upload(in, files.get(0).name, sent), true);
		byte[] received = download(FcsCheckoutHandler.processCheckout(fcsa, new FcsCheckoutOptions(), files).get(0));
		System.out.println("checked in:  " + md5(sent));
		System.out.println("checked out: " + md5(received));
	}

	/** The client upload: the ticket and one file as multipart/form-data; answers the receipt. */
	public static String upload(FcsTicketWrapper ticket, String name, byte[] data) throws Exception {
		String b = "fcs" + UUID.randomUUID(), head = "--" + b + "\r\nContent-Disposition: form-data; name=\"";
		return new String(send(ticket.getActionURL(), "multipart/form-data; boundary=" + b, BodyPublishers.concat(
				BodyPublishers.ofString(head + "jobTicket\"\r\n\r\n" + ticket.getExportString() + "\r\n" + head + "file0\"; filename=\""
						+ name + "\"\r\nContent-Type: application/octet-stream\r\n\r\n"),
				BodyPublishers.ofByteArray(data), BodyPublishers.ofString("\r\n--" + b + "--\r\n"))), StandardCharsets.UTF_8);
	}

	/** The client download: posts the checkout ticket to its URL; answers the bytes. */
	public static byte[] download(FcsTicketWrapper ticket) throws Exception {
		return send(ticket.getActionURL(), "application/x-www-form-urlencoded",
				BodyPublishers.ofString("jobTicket=" + URLEncoder.encode(ticket.getExportString(), StandardCharsets.UTF_8)));
	}

	static byte[] send(String url, String type, HttpRequest.BodyPublisher body) throws Exception {
		var r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", type).POST(body).build(),
				BodyHandlers.ofByteArray());
		if (r.statusCode() != 200) {
			throw new IOException(url + " answered " + r.statusCode() + ": " + new String(r.body(), StandardCharsets.UTF_8));
		}
		return r.body();
	}

	static String md5(byte[] data) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
	}
}
