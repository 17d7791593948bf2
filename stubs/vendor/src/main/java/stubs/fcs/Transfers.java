// Stand-in for the FCS file server: the actions that move bytes (checkin, checkout, file URLs, copies, merges).
package stubs.fcs;

import static com.matrixone.fcs.common.FcsResources.isNull;
import static stubs.fcs.FcsServer.b;
import static stubs.fcs.FcsServer.existing;
import static stubs.fcs.FcsServer.map;
import static stubs.fcs.FcsServer.md5;
import static stubs.fcs.FcsServer.v;
import static stubs.fcs.FcsServer.Receipt.set;

import com.matrixone.fcs.copy.FcsXMLUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.w3c.dom.Element;

/**
 * Checkout answers: a zip (entries {@code path/} + fileNameOverride or fileName) when the ticket's
 * streamHandlerType is {@code zip} or the query has {@code zipStream=true}; else one file as raw
 * bytes with a Content-Disposition filename, several files as multipart/mixed parts in request
 * order. multiCopy in pull mode fetches through the embedded checkout ticket (or its
 * {@code FdlUrl}); in push mode it uploads through the embedded checkin ticket, as a client does.
 */
final class Transfers {
	private Transfers() {
	}

	/** A stored file, or the range rangeStart..rangeEnd (inclusive) of it, as a checkout names it. */
	record Item(Path file, long start, long end, String entry) {
		void copy(OutputStream out) throws IOException {
			try (InputStream in = Files.newInputStream(file)) {
				in.skipNBytes(start);
				byte[] buf = new byte[65536];
				for (long left = end - start + 1; left > 0;) {
					int n = in.read(buf, 0, (int) Math.min(buf.length, left));
					if (n < 0) {
						throw new IOException("File shorter than expected: " + file);
					}
					out.write(buf, 0, n);
					left -= n;
				}
			}
		}

		String name() {
			return entry.substring(entry.lastIndexOf('/') + 1);
		}
	}

	static Item item(FcsServer.Ticket t, Element q) throws Exception {
		String hashName = v(q, "hashName"), checksum = v(q, "checksum");
		Path p = existing(t.dir(q), hashName);
		if (b(q, "checkChecksum") && !isNull(checksum) && !checksum.equalsIgnoreCase(md5(p))) {
			String message = "Checksum of " + hashName + " is " + md5(p) + ", expected " + checksum;
			if (!b(q, "checksumWarnOnly")) {
				throw new FcsServer.HttpFail(409, message);
			}
			FcsServer.LOG.warn(message);
		}
		long size = Files.size(p);
		long start = isNull(v(q, "rangeStart")) ? 0 : Long.parseLong(v(q, "rangeStart"));
		long end = isNull(v(q, "rangeEnd")) ? size - 1 : Long.parseLong(v(q, "rangeEnd"));
		if (start < 0 || end >= size || start > end + 1) {
			throw new FcsServer.HttpFail(416, "Invalid range " + start + "-" + end + " of " + hashName);
		}
		String name = !isNull(v(q, "fileNameOverride")) ? v(q, "fileNameOverride")
				: !isNull(v(q, "fileName")) ? v(q, "fileName") : p.getFileName().toString();
		String path = v(q, "path");
		return new Item(p, start, end, isNull(path) ? name : path.replaceAll("/+$", "") + "/" + name);
	}

	/** checkout (the files a ticket names) and fileurl (the file a FileURLData names). */
	static FcsServer.Reply download(String action, FcsServer.Form form) throws Exception {
		if (action.equals("fileurl")) {
			Element e = FcsXMLUtils.parse(form.need("data"));
			String expires = v(e, "expires");
			if (!isNull(expires) && Long.parseLong(expires) < System.currentTimeMillis()) {
				throw new FcsServer.HttpFail(403, "The file URL has expired");
			}
			for (Element l : FcsXMLUtils.getChildren(e, "location")) {
				if (!isNull(v(l, "path"))) {
					Path p = existing(Path.of(v(l, "path")).toAbsolutePath().normalize(), v(e, "hashName"));
					String name = !isNull(v(e, "fileNameOverride")) ? v(e, "fileNameOverride")
							: !isNull(v(e, "fileName")) ? v(e, "fileName") : p.getFileName().toString();
					return new FcsServer.Reply(200, "application/octet-stream", name, o -> Files.copy(p, o));
				}
			}
			throw new FcsServer.HttpFail(400, "The file URL names no location path");
		}
		FcsServer.Ticket t = new FcsServer.Ticket(form.need("jobTicket"));
		List<Item> items = new ArrayList<>();
		for (Element q : t.requests()) {
			items.add(item(t, q));
		}
		if (items.isEmpty()) {
			throw new FcsServer.HttpFail(400, "The checkout ticket names no file");
		}
		if ("zip".equals(t.get("streamHandlerType")) || "true".equals(form.fields.get("zipStream"))) {
			return new FcsServer.Reply(200, "application/zip", null, o -> {
				ZipOutputStream zip = new ZipOutputStream(o);
				for (Item i : items) {
					zip.putNextEntry(new ZipEntry(i.entry()));
					i.copy(zip);
					zip.closeEntry();
				}
				zip.finish();
			});
		}
		if (items.size() == 1) {
			return new FcsServer.Reply(200, "application/octet-stream", items.get(0).name(), items.get(0)::copy);
		}
		String boundary = "fcs" + UUID.randomUUID();
		return new FcsServer.Reply(200, "multipart/mixed; boundary=" + boundary, null, o -> {
			List<FcsServer.Part> parts = new ArrayList<>();
			for (Item i : items) {
				java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
				i.copy(b);
				parts.add(new FcsServer.Part(null, i.entry(), b.toByteArray()));
			}
			o.write(FcsServer.Part.write(boundary, "attachment", parts));
		});
	}

	/** The files of a checkout answer, in order. */
	static List<byte[]> files(FcsServer.Answer a) throws IOException {
		List<byte[]> files = new ArrayList<>();
		String type = a.type() == null ? "" : a.type();
		if (type.startsWith("application/zip")) {
			try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(a.body()))) {
				for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
					if (!e.isDirectory()) {
						files.add(zip.readAllBytes());
					}
				}
			}
		} else if (type.startsWith("multipart/")) {
			FcsServer.Part.parse(type, a.body()).forEach(p -> files.add(p.data()));
		} else {
			files.add(a.body());
		}
		return files;
	}

	/** Fills a CheckinResponse for a stored file, echoing what the request carries. */
	static Element checkinResponse(Element out, Element q, String location, String store, FcsServer.Stored s,
			String fileName) {
		set(set(set(set(out, "location", location), "store", store), "hashName", s.hashName()), "size", s.size());
		set(set(out, "checksum", "false".equals(v(q, "checksum")) ? null : s.checksum()), "fileName", fileName);
		FcsServer.Receipt.echo(q, out, "corelationID", "additionalInfo", "ranges");
		return out;
	}

	/** The client upload: one file part per CheckinData request, in order. */
	static void checkin(FcsServer.Ticket t, FcsServer.Receipt r, List<FcsServer.Part> parts) throws Exception {
		List<Element> requests = t.requests();
		if (requests.size() != parts.size()) {
			throw new IOException("The upload holds " + parts.size() + " files for " + requests.size() + " requests");
		}
		List<Path> done = new ArrayList<>();
		try {
			for (int i = 0; i < requests.size(); i++) {
				Element q = requests.get(i);
				FcsServer.Part part = parts.get(i);
				String name = isNull(v(q, "fileName")) ? part.fileName() : v(q, "fileName");
				FcsServer.Stored s = FcsServer.save(t.dir(q), t.tenantFolder(), name, o -> o.write(part.data()));
				done.add(s.file());
				boolean media = media(q, name, s.file());
				set(checkinResponse(r.add(), q, v(q, "location"), v(q, "store"), s, name), "mediaValidated", media);
			}
		} catch (Exception e) {
			for (Path p : done) {
				Files.deleteIfExists(p);
			}
			throw e;
		}
	}

	/**
	 * The extension must be in the white list (when one is given) and not in the black list; with
	 * validateMediaType the content must not look like another type than the name says.
	 */
	private static boolean media(Element q, String name, Path file) throws Exception {
		String ext = name == null || !name.contains(".") ? "" : name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		List<String> white = list(v(q, "extensionWhiteList")), black = list(v(q, "extensionBlackList"));
		String problem = null;
		if (!white.isEmpty() && !white.contains(ext)) {
			problem = "extension '" + ext + "' is not among " + white;
		} else if (black.contains(ext)) {
			problem = "extension '" + ext + "' is refused";
		} else if (b(q, "validateMediaType")) {
			String byName = URLConnection.guessContentTypeFromName(name), byData;
			try (InputStream in = new BufferedInputStream(Files.newInputStream(file))) {
				byData = URLConnection.guessContentTypeFromStream(in);
			}
			if (byName != null && byData != null && !byName.equals(byData)) {
				problem = "the content is " + byData + ", not " + byName;
			}
		}
		if (problem == null) {
			return b(q, "validateMediaType");
		}
		problem = "Media type of " + name + " refused: " + problem;
		if (!b(q, "validateMediaTypeWarnOnly")) {
			throw new IOException(problem);
		}
		FcsServer.LOG.warn(problem);
		return false;
	}

	private static List<String> list(String csv) {
		return isNull(csv) ? List.of()
				: Arrays.stream(csv.split(",")).map(s -> s.trim().replaceFirst("^\\.", "").toLowerCase()).toList();
	}

	/** The CheckinData target, then the CheckoutData ranges in order: joined into one new file. */
	static void mergeRange(FcsServer.Ticket t, FcsServer.Receipt r) throws Exception {
		List<Element> requests = t.requests();
		if (requests.isEmpty() || !requests.get(0).getNodeName().equals("CheckinData")) {
			throw new IOException("A merge ticket starts with its CheckinData");
		}
		Element target = requests.get(0);
		List<Item> items = new ArrayList<>();
		for (Element q : requests.subList(1, requests.size())) {
			items.add(item(t, q));
		}
		FcsServer.Stored s = FcsServer.save(t.dir(target), t.tenantFolder(), v(target, "fileName"), o -> {
			for (Item i : items) {
				i.copy(o);
			}
		});
		checkinResponse(r.add(), target, v(target, "location"), v(target, "store"), s, v(target, "fileName"));
	}

	/** Form fields checkoutTicket, checkinTicket: the checked-out files joined, stored as the checkin's file. */
	static String checkoutAndCheckin(FcsServer.Form form) throws Exception {
		FcsServer.Ticket out = new FcsServer.Ticket(form.need("checkoutTicket"));
		FcsServer.Ticket in = new FcsServer.Ticket(form.need("checkinTicket"));
		List<Item> items = new ArrayList<>();
		for (Element q : out.requests()) {
			items.add(item(out, q));
		}
		FcsServer.Receipt r = new FcsServer.Receipt(in);
		Element q = in.requests().get(0);
		FcsServer.Stored s = FcsServer.save(in.dir(q), in.tenantFolder(), v(q, "fileName"), o -> {
			for (Item i : items) {
				i.copy(o);
			}
		});
		checkinResponse(r.add(), q, v(q, "location"), v(q, "store"), s, v(q, "fileName"));
		return r.toXml();
	}

	static void refFile(FcsServer.Ticket t, Element q, Path dir, Element out) throws Exception {
		String url = v(q, "url"), name = v(q, "fileName");
		if (isNull(name)) {
			name = URI.create(url).getPath().replaceAll(".*/", "");
		}
		FcsServer.Stored s = FcsServer.save(dir, t.tenantFolder(), name, o -> {
			try (InputStream in = URI.create(url).toURL().openStream()) {
				in.transferTo(o);
			}
		});
		checkinResponse(out, q, v(q, "location"), v(q, "store"), s, name);
		if (!isNull(v(q, "format"))) {
			Element info = out.getOwnerDocument().createElement("additionalInfo");
			Element entry = (Element) info.appendChild(out.getOwnerDocument().createElement("entry"));
			entry.setAttribute("key", "format");
			entry.setTextContent(v(q, "format"));
			out.appendChild(info);
		}
	}

	/** A FileCopyData: one CheckinResponse per file, in files order, for the destination. */
	static void multiCopy(FcsServer.Ticket t, Element q, FcsServer.Receipt r) throws Exception {
		int n = Integer.parseInt(q.getAttribute("files"));
		Map<String, String> ticket = map(q, "embeddedTicket");
		boolean check = "true".equals(t.get("ckSumChk"));
		List<Map<String, String>> files = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			files.add(map(q, "file" + i));
		}
		if ("true".equals(ticket.get("pushingMode"))) {
			Path src = t.dir(q);
			List<FcsServer.Part> parts = new ArrayList<>();
			List<String> sums = new ArrayList<>();
			for (Map<String, String> f : files) {
				byte[] data = Files.readAllBytes(existing(src, f.get("hashName")));
				sums.add(verify(check, f, md5(data)));
				parts.add(new FcsServer.Part("file" + parts.size(), f.get("fileName"), data));
			}
			List<Element> answers = FcsServer.responses(FcsServer.upload(ticket.get("url"), ticket.get("jobTicket"), parts));
			if (answers.size() != n) {
				throw new IOException("The destination stored " + answers.size() + " of " + n + " files");
			}
			for (int i = 0; i < n; i++) {
				String stored = v(answers.get(i), "checksum");
				if (!isNull(stored)) {
					verify(check, Map.of("checksum", stored, "hashName", files.get(i).get("hashName"),
							"checksumWarnOnly", String.valueOf(files.get(i).get("checksumWarnOnly"))), sums.get(i));
				}
				r.responses.appendChild(r.doc.importNode(answers.get(i), true));
			}
			return;
		}
		FcsServer.Answer a = ticket.containsKey("FdlUrl") && n == 1 ? FcsServer.call(ticket.get("FdlUrl"), null, null)
				: FcsServer.post(ticket.get("url"), Map.of("jobTicket", ticket.get("jobTicket")));
		List<byte[]> data = files(a);
		if (data.size() != n) {
			throw new IOException("The source sent " + data.size() + " of " + n + " files");
		}
		String location = v(q, "destLocation"), store = v(q, "destStore");
		Path dst = t.dir(location, store);
		List<Path> done = new ArrayList<>();
		try {
			for (int i = 0; i < n; i++) {
				Map<String, String> f = files.get(i);
				byte[] bytes = data.get(i);
				verify(check, f, md5(bytes));
				FcsServer.Stored s = FcsServer.save(dst, t.tenantFolder(), f.get("fileName"), o -> o.write(bytes));
				done.add(s.file());
				Element out = set(checkinResponse(r.add(), q, location, store, s, f.get("fileName")), "corelationID", i);
				Element info = out.getOwnerDocument().createElement("additionalInfo");
				f.forEach((k, v) -> {
					if (k.startsWith("info.")) {
						Element entry = (Element) info.appendChild(out.getOwnerDocument().createElement("entry"));
						entry.setAttribute("key", k.substring(5));
						entry.setTextContent(v);
					}
				});
				out.appendChild(info);
			}
		} catch (Exception e) {
			for (Path p : done) {
				Files.deleteIfExists(p);
			}
			throw e;
		}
	}

	/** With ckSumChk, the bytes must have the file's checksum (a warning when checksumWarnOnly). */
	private static String verify(boolean check, Map<String, String> f, String actual) throws IOException {
		String expected = f.get("checksum");
		if (check && !isNull(expected) && !expected.equalsIgnoreCase(actual)) {
			String message = "Checksum of the copy of " + f.get("hashName") + " is " + actual + ", expected " + expected;
			if (!"true".equals(f.get("checksumWarnOnly"))) {
				throw new IOException(message);
			}
			FcsServer.LOG.warn(message);
		}
		return actual;
	}

	/** The source side of a transfer check: sends test bytes through the target's ticket and reports. */
	static void transfer(Element q, Path dir, Element out) {
		Map<String, String> target = map(q, "target");
		StringBuilder sb = new StringBuilder("Transfer from location " + v(q, "location") + " of store "
				+ v(q, "store") + " to " + target.get("url") + "\n");
		try {
			if (!Files.isDirectory(dir)) {
				throw new IOException("The source folder " + dir + " is missing");
			}
			byte[] data = new byte[65536];
			new SecureRandom().nextBytes(data);
			long start = System.currentTimeMillis();
			Element answer = FcsServer.responses(FcsServer.upload(target.get("url"), target.get("jobTicket"),
					List.of(new FcsServer.Part("file0", "transfer.test", data)))).get(0);
			boolean same = md5(data).equals(v(answer, "checksum"));
			sb.append(v(answer, "response")).append('\n').append(data.length).append(" bytes sent in ")
					.append(System.currentTimeMillis() - start).append(" ms, checksum ")
					.append(same ? "matches\nSUCCEEDED" : "differs\nFAILED");
		} catch (Exception e) {
			sb.append(e.getMessage() == null ? e.toString() : e.getMessage()).append("\nFAILED");
		}
		set(out, "response", sb.toString());
	}

	/** The target side: writes the bytes received into its folder, reads them back and answers their checksum. */
	static void transferTarget(Element q, Path dir, Element out, FcsServer.Form form) throws Exception {
		if (!Files.isDirectory(dir)) {
			throw new IOException("The target folder " + dir + " is missing");
		}
		byte[] data = form.files.isEmpty() ? new byte[0] : form.files.get(0).data();
		Path probe = Files.createTempFile(dir, ".transfer", ".tmp");
		try {
			Files.write(probe, data);
			set(set(out, "checksum", md5(probe)), "size", Files.size(probe));
		} finally {
			Files.delete(probe);
		}
		set(out, "response", "Location " + v(q, "location") + " of store " + v(q, "store") + " at " + dir
				+ " received " + data.length + " bytes and read them back");
	}
}
