// Stand-in for the FCS file server: the ticket actions that work on the files of one location.
package stubs.fcs;

import static com.matrixone.fcs.common.FcsResources.isNull;
import static stubs.fcs.FcsServer.b;
import static stubs.fcs.FcsServer.existing;
import static stubs.fcs.FcsServer.md5;
import static stubs.fcs.FcsServer.v;
import static stubs.fcs.FcsServer.Receipt.set;

import com.matrixone.fcs.common.FcsResources;
import com.matrixone.fcs.copy.FcsXMLUtils;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Ticket actions. Tenants: a tenant's files live under the folder {@code tenant_<name>} of the
 * location (a name already starting with {@code tenant_} is the folder itself); the uids answered
 * are those folder names. Delete: without {@code force}, a file younger than the setting
 * MX_FCS_DELETE_MIN_AGE (ms, default 0) or whose size or checksum differs from the request is
 * kept; without {@code purge}, a deleted file is kept in {@code <path>/.trash/<hashname>} for
 * MX_FCS_TRASH_AGE ms (default one day).
 */
final class Actions {
	private Actions() {
	}

	/** Runs a ticket action and answers its receipt. */
	static String run(FcsServer server, String action, FcsServer.Form form) throws Exception {
		if (action.equals("checkoutAndCheckin")) {
			return Transfers.checkoutAndCheckin(form);
		}
		FcsServer.Ticket t = new FcsServer.Ticket(form.need("jobTicket"));
		FcsServer.Receipt r = new FcsServer.Receipt(t);
		switch (action) {
		case "checkin" -> Transfers.checkin(t, r, form.files);
		case "mergerange" -> Transfers.mergeRange(t, r);
		case "compareFile" -> compare(t, r);
		case "multiCopy" -> {
			for (Element q : t.requests()) {
				Transfers.multiCopy(t, q, r);
			}
		}
		case "rechecksum", "fileping", "validateFS", "validateTransferTarget", "validateTransfer", "liststorage",
				"fileindex", "delete", "copytenantfile", "deletetenantfile", "move_tenant", "exec", "link_dir",
				"refFile" -> {
			for (Element q : t.requests()) {
				one(action, t, q, r.add(), form);
			}
		}
		default -> throw new FcsServer.HttpFail(404, "Unknown FCS action " + action);
		}
		return r.toXml();
	}

	private static void one(String action, FcsServer.Ticket t, Element q, Element out, FcsServer.Form form)
			throws Exception {
		Path dir = action.equals("link_dir") ? t.dir(null, v(q, "store")) : t.dir(q);
		String hashName = v(q, "hashName");
		switch (action) {
		case "rechecksum" -> set(set(out, "hashName", hashName), "checksum", md5(existing(dir, hashName)));
		case "fileping" -> {
			Path p = FcsServer.file(dir, hashName);
			boolean exists = Files.isRegularFile(p);
			set(set(set(out, "hashName", hashName), "exists", exists), "size", exists ? Files.size(p) : 0L);
		}
		case "validateFS" -> set(out, "response", validateFs(q, dir));
		case "validateTransferTarget" -> Transfers.transferTarget(q, dir, out, form);
		case "validateTransfer" -> Transfers.transfer(q, dir, out);
		case "liststorage" -> listStorage(q, dir, out);
		case "fileindex" -> set(out, "files", fileIndex(dir));
		case "delete" -> delete(q, dir, hashName, out);
		case "copytenantfile" -> {
			String to = folder(v(q, "newTenant"));
			set(set(out, "toTenantUid", to), "files", moveTree(base(q, dir).resolve(folder(v(q, "tenant"))),
					base(q, dir).resolve(to), false));
		}
		case "deletetenantfile" -> {
			String folder = folder(v(q, "tenant"));
			set(set(out, "tenantUid", folder), "files", deleteTree(base(q, dir).resolve(folder)));
		}
		case "move_tenant" -> set(set(set(out, "fromUid", v(q, "fromUid")), "toUid", v(q, "toUid")), "files",
				moveTree(dir.resolve(folder(v(q, "fromTenant"))), dir.resolve(folder(v(q, "toTenant"))), true));
		case "exec" -> set(out, "returnData", exec(q));
		case "link_dir" -> set(set(out, "directory", v(q, "directory")), "path", linkDir(v(q, "directory"), dir));
		case "refFile" -> Transfers.refFile(t, q, dir, out);
		default -> throw new IllegalStateException(action);
		}
	}

	/** Equal bytes share a bucket; buckets are numbered from 0 in order of first appearance. */
	private static void compare(FcsServer.Ticket t, FcsServer.Receipt r) throws Exception {
		List<Path> buckets = new ArrayList<>();
		for (Element q : t.requests()) {
			Path p = existing(t.dir(q), v(q, "hashName"));
			int bucket = 0;
			while (bucket < buckets.size() && Files.mismatch(buckets.get(bucket), p) != -1) {
				bucket++;
			}
			if (bucket == buckets.size()) {
				buckets.add(p);
			}
			set(set(r.add(), "hashName", v(q, "hashName")), "bucket", bucket);
		}
	}

	/** The relative names ('/' separated, sorted) of the files of a location, hidden ones left out. */
	static List<String> files(Path dir) throws IOException {
		if (!Files.isDirectory(dir)) {
			return new ArrayList<>();
		}
		Path real = dir.toRealPath();
		try (Stream<Path> all = Files.walk(real)) {
			return all.filter(Files::isRegularFile).map(p -> real.relativize(p).toString().replace('\\', '/'))
					.filter(n -> !n.startsWith(".")).sorted().collect(ArrayList::new, List::add, List::addAll);
		}
	}

	private static String validateFs(Element q, Path dir) {
		StringBuilder sb = new StringBuilder("Location " + v(q, "location") + " of store " + v(q, "store") + " at "
				+ dir + "\n");
		boolean ok = Files.isDirectory(dir) && Files.isReadable(dir) && Files.isWritable(dir);
		sb.append("folder: ").append(!Files.isDirectory(dir) ? "missing" : ok ? "readable and writable" : "not writable");
		if (ok) {
			try {
				long bytes = 0;
				List<String> names = files(dir);
				for (String n : names) {
					bytes += Files.size(dir.resolve(n));
				}
				Path probe = Files.createTempFile(dir, ".validate", ".tmp");
				byte[] data = ("validateFS " + System.nanoTime()).getBytes(StandardCharsets.UTF_8);
				Files.write(probe, data);
				boolean same = Arrays.equals(data, Files.readAllBytes(probe));
				Files.delete(probe);
				ok = same;
				sb.append("\nfiles: ").append(names.size()).append(", bytes: ").append(bytes).append(", free bytes: ")
						.append(Files.getFileStore(dir).getUsableSpace()).append("\nwrite, read back and delete: ")
						.append(same ? "ok" : "read back differs");
			} catch (Exception e) {
				ok = false;
				sb.append("\nerror: ").append(e);
			}
		}
		return sb.append(ok ? "\nSUCCEEDED" : "\nFAILED").toString();
	}

	/** One page of the sorted entries after the cursor, in the prefix's first folder, older than age ms. */
	private static void listStorage(Element q, Path dir, Element out) throws IOException {
		String prefix = v(q, "prefix"), cursor = v(q, "cursor");
		long bucket = Long.parseLong(isNull(v(q, "bucketSize")) ? "1000" : v(q, "bucketSize"));
		long before = System.currentTimeMillis() - Long.parseLong(isNull(v(q, "age")) ? "0" : v(q, "age"));
		Element entries = out.getOwnerDocument().createElement("entries");
		out.appendChild(entries);
		String last = null, next = "";
		int count = 0;
		for (String name : files(dir)) {
			if ((isNull(prefix) || name.startsWith(prefix + "/")) && (isNull(cursor) || name.compareTo(cursor) > 0)
					&& Files.getLastModifiedTime(dir.resolve(name)).toMillis() <= before) {
				if (count++ == bucket) {
					next = last;
					break;
				}
				Element e = out.getOwnerDocument().createElement("response");
				entries.appendChild(set(e, "entry", name));
				last = name;
			}
		}
		set(out, "nextEntry", next);
	}

	/**
	 * Writes {@code <path>/store_index.xml}: {@code <store timestamp=>} with nested {@code <dir
	 * name=>} and {@code <file name= size= date=>}, the full paths in hashname order.
	 */
	private static int fileIndex(Path dir) throws IOException {
		Document doc = FcsXMLUtils.newDocument();
		Element cur = doc.createElement("store");
		cur.setAttribute("timestamp", Long.toString(System.currentTimeMillis()));
		doc.appendChild(cur);
		List<String> open = new ArrayList<>();
		List<String> names = files(dir);
		names.removeIf(n -> n.startsWith("store_index.xml"));
		for (String name : names) {
			String[] parts = name.split("/");
			int common = 0;
			while (common < open.size() && common < parts.length - 1 && open.get(common).equals(parts[common])) {
				common++;
			}
			for (; open.size() > common; open.remove(open.size() - 1)) {
				cur = (Element) cur.getParentNode();
			}
			for (; common < parts.length - 1; common++) {
				Element d = doc.createElement("dir");
				d.setAttribute("name", parts[common]);
				cur = (Element) cur.appendChild(d);
				open.add(parts[common]);
			}
			Element f = doc.createElement("file");
			f.setAttribute("name", parts[parts.length - 1]);
			f.setAttribute("size", Long.toString(Files.size(dir.resolve(name))));
			f.setAttribute("date", Long.toString(Files.getLastModifiedTime(dir.resolve(name)).toMillis()));
			cur.appendChild(f);
		}
		Files.createDirectories(dir);
		Path tmp = dir.resolve("store_index.xml.tmp");
		Files.writeString(tmp, FcsXMLUtils.toString(doc.getDocumentElement(), true));
		Files.move(tmp, dir.resolve("store_index.xml"), StandardCopyOption.REPLACE_EXISTING);
		return names.size();
	}

	private static void delete(Element q, Path dir, String hashName, Element out) throws Exception {
		Path p = FcsServer.file(dir, hashName);
		String why = Files.isRegularFile(p) ? null : "not found";
		if (why == null && !b(q, "force")) {
			long minAge = FcsResources.get("MX_FCS_DELETE_MIN_AGE", 0L);
			if (System.currentTimeMillis() - Files.getLastModifiedTime(p).toMillis() < minAge) {
				why = "younger than " + minAge + " ms";
			} else if (!isNull(v(q, "size")) && Long.parseLong(v(q, "size")) != Files.size(p)) {
				why = "size differs";
			} else if (!isNull(v(q, "checksum")) && !v(q, "checksum").equalsIgnoreCase(md5(p))) {
				why = "checksum differs";
			}
		}
		Path trash = dir.resolve(".trash");
		if (why == null && b(q, "purge")) {
			Files.delete(p);
		} else if (why == null) {
			Path kept = FcsServer.file(trash, hashName);
			Files.createDirectories(kept.getParent());
			Files.move(p, kept, StandardCopyOption.REPLACE_EXISTING);
			Files.setLastModifiedTime(kept, FileTime.fromMillis(System.currentTimeMillis()));
		} else {
			FcsServer.LOG.info("File {} in {} kept: {}", hashName, dir, why);
		}
		long keep = FcsResources.get("MX_FCS_TRASH_AGE", 86400000L);
		for (String old : files(trash)) {
			if (System.currentTimeMillis() - Files.getLastModifiedTime(trash.resolve(old)).toMillis() > keep) {
				Files.delete(trash.resolve(old));
			}
		}
		set(set(set(out, "hashName", hashName), "deleted", why == null), "reason", why);
	}

	private static String folder(String tenant) throws IOException {
		String f = FcsServer.Ticket.tenantFolder(tenant);
		if (f == null || f.contains("/") || f.contains("\\") || f.contains("..")) {
			throw new IOException("Invalid tenant " + tenant);
		}
		return f;
	}

	private static Path base(Element q, Path dir) throws IOException {
		return isNull(v(q, "prefix")) ? dir : FcsServer.file(dir, v(q, "prefix"));
	}

	/** Copies (or moves) every file of from into to; answers the number of files. */
	private static int moveTree(Path from, Path to, boolean move) throws IOException {
		List<String> names = files(from);
		for (String n : names) {
			Path target = to.resolve(n);
			Files.createDirectories(target.getParent());
			if (move) {
				Files.move(from.resolve(n), target, StandardCopyOption.REPLACE_EXISTING);
			} else {
				Files.copy(from.resolve(n), target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
			}
		}
		if (move) {
			deleteTree(from);
		}
		return names.size();
	}

	private static int deleteTree(Path dir) throws IOException {
		int n = files(dir).size();
		if (Files.isDirectory(dir)) {
			try (Stream<Path> all = Files.walk(dir)) {
				for (Path p : all.sorted(Comparator.reverseOrder()).toList()) {
					Files.delete(p);
				}
			}
		}
		return n;
	}

	/** Creates the class with the String constructor arguments (unless the method is static) and calls the method. */
	private static String exec(Element q) throws Exception {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		Class<?> c = Class.forName(v(q, "className"), true, loader == null ? Actions.class.getClassLoader() : loader);
		String[] ctorArgs = args(q, "constructArgs"), methodArgs = args(q, "methodArgs");
		Class<?>[] types = new Class<?>[methodArgs.length];
		Arrays.fill(types, String.class);
		Method m = c.getMethod(v(q, "methodName"), types);
		try {
			Object target = null;
			if (!Modifier.isStatic(m.getModifiers())) {
				Class<?>[] ctorTypes = new Class<?>[ctorArgs.length];
				Arrays.fill(ctorTypes, String.class);
				target = c.getConstructor(ctorTypes).newInstance((Object[]) ctorArgs);
			}
			return String.valueOf(m.invoke(target, (Object[]) methodArgs));
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof Exception x ? x : e;
		}
	}

	private static String[] args(Element q, String name) {
		List<Element> lists = FcsXMLUtils.getChildren(q, name);
		return lists.isEmpty() ? new String[0]
				: FcsXMLUtils.getChildren(lists.get(0), "arg").stream().map(Element::getTextContent).toArray(String[]::new);
	}

	/** Makes the named directory the location's folder: a link to it when it is another absolute folder. */
	private static String linkDir(String directory, Path dir) throws IOException {
		Path named = isNull(directory) ? dir : Path.of(directory).toAbsolutePath().normalize();
		if (!isNull(directory) && Path.of(directory).isAbsolute() && Files.isDirectory(named) && !named.equals(dir)) {
			if (!Files.exists(dir, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
				Files.createDirectories(dir.getParent());
				Files.createSymbolicLink(dir, named);
			} else if (!Files.isSameFile(dir, named)) {
				throw new IOException("The folder of the location already exists: " + dir);
			}
		} else {
			Files.createDirectories(dir);
		}
		return dir.toString();
	}
}
