// Stand-in for the host's metadata backend: FcsAbstraction over a vault (stores, locations, files and their copies).
package stubs.host;

import com.lanvebex.fcs.backend.CopyPair;
import com.lanvebex.fcs.backend.DeleteHandler;
import com.lanvebex.fcs.backend.FcsAbstraction;
import com.lanvebex.fcs.backend.FcsCommonFunctions;
import com.lanvebex.fcs.backend.LocationDef;
import com.lanvebex.fcs.backend.PostCommitHandler;
import com.lanvebex.fcs.backend.Site;
import com.lanvebex.fcs.backend.Store;
import com.lanvebex.fcs.backend.model.LogicalFile;
import com.lanvebex.fcs.backend.model.PhysicalFile;
import com.lanvebex.fcs.backend.model.PhysicalFileDate;
import com.matrixone.fcs.common.FcsException;
import com.matrixone.fcs.common.Logger;

import java.io.File;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.w3c.dom.Element;

/**
 * One signed-in user on one vault (the root one, or a tenant's). Changes made in a transaction go
 * to a private copy of the document and are replayed on the shared one at commit, which writes the
 * file; abort drops them. Outside a transaction a change is written at once. Copies dropped by
 * {@link #invalidate} or replaced at checkin are deleted on their FCS by the post-commit handler,
 * right after the commit.
 */
public class HostAbstraction implements FcsAbstraction {
	final Vault vault;
	/** The root vault: users, tenants and the secret key. */
	final Vault home;
	private final String user, tenant, tenantId;
	private TransactionType state = TransactionType.INACTIVE;
	private int depth;
	private Element work;
	private final List<Consumer<Element>> changes = new ArrayList<>();
	private DeleteHandler post;

	interface Query<T> {
		T apply(Element root) throws Exception;
	}

	interface Step {
		void run() throws Exception;
	}

	HostAbstraction(Vault vault, Vault home, String user, String tenant, String tenantId) {
		this.vault = vault;
		this.home = home;
		this.user = user;
		this.tenant = tenant;
		this.tenantId = tenantId;
	}

	/**
	 * Signs in. Without a tenant the secret is the user's password (or the vault's secret key when
	 * check is set); with a tenant it must be the vault's secret key. Without check only the user
	 * is looked up.
	 */
	static HostAbstraction open(File dir, String user, String tenant, String secret, boolean check) throws Exception {
		Vault home = Vault.at(dir);
		String id;
		synchronized (home) {
			Element r = home.root();
			Element u = Vault.find(r, "user", "name", user);
			if (u == null) {
				throw new FcsException("Unknown user " + user);
			}
			String key = r.getAttribute("secret");
			boolean keyOk = !key.isEmpty() && key.equals(secret);
			if (tenant == null) {
				if (check && !keyOk && !u.getAttribute("password").equals(secret)) {
					throw new FcsException("Wrong password for user " + user);
				}
				return new HostAbstraction(home, home, user, null, null);
			}
			Element t = Vault.find(r, "tenant", "name", tenant);
			if (t == null) {
				throw new FcsException("Unknown tenant " + tenant);
			}
			if (!keyOk) {
				throw new FcsException("Wrong secret key for tenant " + tenant);
			}
			id = t.getAttribute("id");
		}
		return new HostAbstraction(Vault.at(new File(home.dir, tenant)), home, user, tenant, id);
	}

	<T> T read(Query<T> q) throws Exception {
		synchronized (vault) {
			return q.apply(work != null ? work : vault.root());
		}
	}

	private void change(Consumer<Element> c) throws Exception {
		synchronized (vault) {
			if (state == TransactionType.INACTIVE) {
				vault.commit(List.of(c));
				return;
			}
			if (work == null) {
				work = vault.copy();
			}
			c.accept(work);
			changes.add(c);
		}
	}

	private void inTransaction(Step s) throws Exception {
		if (state != TransactionType.INACTIVE) {
			s.run();
			return;
		}
		start(true);
		try {
			s.run();
			commit();
		} catch (Exception e) {
			abort();
			throw e;
		}
	}

	// ---- vault elements ----

	static List<Element> files(Element r) {
		List<Element> l = new ArrayList<>();
		Vault.kids(r, "object").forEach(o -> l.addAll(Vault.kids(o, "file")));
		return l;
	}

	/** The file element with the file's id or, without one, of its object with its format and name. */
	static Element fileEl(Element r, LogicalFile lf) {
		HostFile h = lf instanceof HostFile ? (HostFile) lf : new HostFile();
		for (Element f : files(r)) {
			boolean same = lf.fileID != null ? lf.fileID.equals(f.getAttribute("id"))
					: Objects.equals(h.busId, ((Element) f.getParentNode()).getAttribute("id"))
							&& Objects.equals(h.format, f.getAttribute("format")) && Objects.equals(lf.name, f.getAttribute("name"));
			if (same) {
				return f;
			}
		}
		return null;
	}

	private static Element need(Element r, LogicalFile lf) throws FcsException {
		Element f = fileEl(r, lf);
		if (f == null) {
			throw new FcsException("Unknown file " + lf.toLightString());
		}
		return f;
	}

	static Element copyAt(Element f, String location) {
		return Vault.find(f, "copy", "location", location);
	}

	/** The copy to read a file from: at its source hint, at the store's own location, or the first one. */
	static Element source(LogicalFile lf, Element f) {
		Element c = lf instanceof HostFile && ((HostFile) lf).source != null ? copyAt(f, ((HostFile) lf).source) : null;
		if (c == null) {
			c = copyAt(f, f.getAttribute("store"));
		}
		List<Element> all = Vault.kids(f, "copy");
		return c != null || all.isEmpty() ? c : all.get(0);
	}

	/** Sets the recorded values on a logical file. */
	static <T extends LogicalFile> T fill(T lf, Element f) {
		lf.fileID = f.getAttribute("id");
		lf.name = f.getAttribute("name");
		lf.store = f.getAttribute("store");
		lf.size = Long.parseLong(Vault.attr(f, "size", "0"));
		lf.checksum = Vault.attr(f, "checksum", null);
		if (lf instanceof HostFile) {
			((HostFile) lf).busId = ((Element) f.getParentNode()).getAttribute("id");
			((HostFile) lf).format = f.getAttribute("format");
		}
		return lf;
	}

	static HostFile logical(Element f) {
		return fill(new HostFile(), f);
	}

	static PhysicalFile phys(LogicalFile lf, Element copy) {
		PhysicalFileDate p = new PhysicalFileDate();
		p.hashname = copy.getAttribute("hashname");
		p.location = copy.getAttribute("location");
		p.logical = lf;
		String d = copy.getAttribute("date");
		p.syncdate = d.isEmpty() ? 0 : Instant.parse(d).toEpochMilli();
		return p;
	}

	private Store store(Element s) {
		Store st = new Store(s.getAttribute("name"));
		st.setPath(vault.path(Vault.attr(s, "path", st.getName())));
		st.setURL(Vault.attr(s, "url", null));
		st.setProtocol(Vault.attr(s, "protocol", "file"));
		st.setFilter(Vault.attr(s, "filter", null));
		st.setReplicated(!Vault.kids(s, "location").isEmpty());
		return st;
	}

	/** A location of a store; l null for the store's own location. */
	private LocationDef loc(Element s, Element l) {
		Store st = store(s);
		LocationDef d = l == null ? st.asLocationDef() : new LocationDef();
		if (l != null) {
			d.setName(l.getAttribute("name"));
			d.setPath(vault.path(Vault.attr(l, "path", d.getName())));
			d.setURL(Vault.attr(l, "url", null));
			d.setProtocol(Vault.attr(l, "protocol", "file"));
		}
		d.setStore(st);
		return d;
	}

	private LocationDef locationDef(Element r, String location, String store) throws FcsException {
		for (Element s : Vault.kids(r, "store")) {
			String name = s.getAttribute("name");
			if (store == null ? name.equals(location) || Vault.find(s, "location", "name", location) != null : name.equals(store)) {
				if (location == null || location.equals(name)) {
					return loc(s, null);
				}
				Element l = Vault.find(s, "location", "name", location);
				if (l == null) {
					throw new FcsException("Unknown location " + location + " in store " + name);
				}
				return loc(s, l);
			}
		}
		throw new FcsException("Unknown store " + store + (location == null ? "" : " for location " + location));
	}

	/** The files held at a location, with their recorded values. */
	private List<PhysicalFile> held(Element r, String store, String location) {
		List<PhysicalFile> l = new ArrayList<>();
		for (Element f : files(r)) {
			Element c = copyAt(f, location);
			if (c != null && f.getAttribute("store").equals(store)) {
				l.add(phys(logical(f), c));
			}
		}
		return l;
	}

	String tracePath() throws Exception {
		File f = new File(vault.path(read(r -> Vault.attr(r, "trace", "trace"))));
		f.mkdirs();
		return f.getAbsolutePath();
	}

	// ---- FcsAbstraction ----

	@Override
	public String getTenant() {
		return tenant;
	}

	@Override
	public String getUser() {
		return user;
	}

	@Override
	public boolean isMultiTenant() {
		return tenant != null;
	}

	@Override
	public String getTenantUid() {
		return tenantId;
	}

	/** A location marked pushonly gives no checkout URL, so copies from it are pushed. */
	@Override
	public String getURL(String action, boolean ssl, String bucket, LocationDef location, String hint) throws Exception {
		boolean pushOnly = read(r -> {
			Element s = Vault.find(r, "store", "name", location.getStorename());
			Element e = location.getName().equals(location.getStorename()) ? s : Vault.find(s, "location", "name", location.getName());
			return e != null && "true".equals(e.getAttribute("pushonly"));
		});
		return pushOnly && "checkout".equals(action) ? null : FcsCommonFunctions.buildURL(hint, location.getURL());
	}

	@Override
	public TransactionType getTransactionstate() {
		return state;
	}

	/** Transactions nest: only the outermost commit writes. */
	@Override
	public void start(boolean update) {
		if (depth++ == 0 || update) {
			state = update ? TransactionType.UPDATE : TransactionType.READ;
		}
	}

	@Override
	public void commit() throws Exception {
		if (depth == 0 || --depth > 0) {
			return;
		}
		DeleteHandler h = post;
		try {
			if (h != null) {
				h.prepare(this, false);
			}
			synchronized (vault) {
				vault.commit(changes);
			}
		} finally {
			reset();
		}
		if (h != null) {
			h.commit();
		}
	}

	@Override
	public void abort() {
		depth = 0;
		reset();
	}

	private void reset() {
		state = TransactionType.INACTIVE;
		work = null;
		changes.clear();
		post = null;
	}

	@Override
	public void close() {
		if (depth > 0) {
			abort();
		}
	}

	@Override
	public FcsAbstraction getFrameContext(String name) {
		return new HostAbstraction(vault, home, user, tenant, tenantId);
	}

	@Override
	public PostCommitHandler getPostCommitHandler() {
		if (post == null) {
			post = new DeleteHandler();
		}
		return post;
	}

	@Override
	public List<Store> listStores() throws Exception {
		return read(r -> Vault.kids(r, "store").stream().map(this::store).collect(Collectors.toList()));
	}

	/** The declared locations; the store's own location is not among them. */
	@Override
	public List<LocationDef> listLocationDefs(String store) throws Exception {
		return read(r -> {
			Element s = Vault.find(r, "store", "name", store);
			if (s == null) {
				throw new FcsException("Unknown store " + store);
			}
			return Vault.kids(s, "location").stream().map(l -> loc(s, l)).collect(Collectors.toCollection(ArrayList::new));
		});
	}

	/** A null location, or the store's name, is the store's own location; a null store is searched for. */
	@Override
	public LocationDef getLocationDef(String location, String store) throws Exception {
		return read(r -> locationDef(r, location, store));
	}

	@Override
	public String getDefaultStore(LogicalFile logical) throws Exception {
		return read(r -> {
			Element f = fileEl(r, logical);
			List<Element> stores = Vault.kids(r, "store");
			return f != null ? f.getAttribute("store") : stores.isEmpty() ? null : stores.get(0).getAttribute("name");
		});
	}

	@Override
	public void findstore(LogicalFile logical) throws Exception {
		logical.store = getDefaultStore(logical);
	}

	@Override
	public List<PhysicalFile> getPhysicalFilesForCheckout(List<LogicalFile> files, boolean refreshLastAccess) throws Exception {
		return read(r -> {
			List<PhysicalFile> l = new ArrayList<>();
			for (LogicalFile lf : files) {
				Element f = need(r, lf);
				fill(lf, f);
				Element c = lf.locationOverride == null ? source(lf, f) : copyAt(f, lf.locationOverride);
				if (c == null) {
					throw new FcsException(lf.toLightString() + " has no copy at " + lf.locationOverride);
				}
				l.add(phys(lf, c));
			}
			return l;
		});
	}

	/**
	 * One pair per file, in order: the copy to read from (the one at the file's target location if
	 * there is one, else see {@link #source}) and the file itself, whose target defaults to its
	 * store's own location. With strict, files already at their target are left out.
	 */
	@Override
	public List<CopyPair> checkReplicationStatus(List<LogicalFile> files, boolean strict) throws Exception {
		return read(r -> {
			List<CopyPair> pairs = new ArrayList<>();
			for (LogicalFile lf : files) {
				Element f = need(r, lf);
				fill(lf, f);
				if (lf.locationOverride == null) {
					lf.locationOverride = lf.store;
				}
				Element c = copyAt(f, lf.locationOverride);
				if (c == null) {
					c = source(lf, f);
					if (c == null) {
						throw new FcsException(lf.toLightString() + " has no copy");
					}
				} else if (strict) {
					continue;
				}
				pairs.add(new CopyPair(phys(lf, c), lf));
			}
			return pairs;
		});
	}

	/** Leaves out pairs that copy a file onto itself at a location already holding it. */
	@Override
	public List<CopyPair> splitList(List<CopyPair> pairs) throws Exception {
		return read(r -> pairs.stream().filter(p -> {
			Element f = p.srcfile.logical.equals(p.destfile) ? fileEl(r, p.destfile) : null;
			return f == null || p.destfile.locationOverride == null || copyAt(f, p.destfile.locationOverride) == null;
		}).collect(Collectors.toList()));
	}

	/**
	 * Checks the business object and gives the file its id: the one of the same format and name,
	 * whose copies the new content then replaces, or a new one.
	 */
	@Override
	public void checkinStart(LogicalFile logicalFile) throws Exception {
		if (!(logicalFile instanceof HostFile)) {
			throw new FcsException("Checkin needs a " + HostFile.class.getName());
		}
		HostFile h = (HostFile) logicalFile;
		if (h.format == null) {
			h.format = "generic";
		}
		h.newContent = true;
		read(r -> {
			if (Vault.find(r, "object", "id", h.busId) == null) {
				throw new FcsException("Unknown business object " + h.busId);
			}
			if (h.fileID == null) {
				Element f = fileEl(r, h);
				h.fileID = f != null ? f.getAttribute("id") : UUID.randomUUID().toString();
			}
			return null;
		});
	}

	@Override
	public void syncMetadata(PhysicalFile newphysical) throws Exception {
		record(newphysical, false);
	}

	@Override
	public void checkinFCSEnd(PhysicalFile newfile) throws Exception {
		record(newfile, true);
	}

	/**
	 * Records a copy, and the file's values for a new file or at checkin. A copy it replaces at
	 * the same location is deleted after commit; at a checkin of new content (started by
	 * checkinStart, or of another size) so are all the file's other copies.
	 */
	private void record(PhysicalFile pf, boolean checkin) throws Exception {
		LogicalFile lf = pf.logical;
		List<PhysicalFile> stale = new ArrayList<>();
		boolean[] values = {checkin};
		String busId = read(r -> {
			Element f = fileEl(r, lf);
			String bus = f != null ? ((Element) f.getParentNode()).getAttribute("id") : lf instanceof HostFile ? ((HostFile) lf).busId : null;
			if (bus == null || Vault.find(r, "object", "id", bus) == null) {
				throw new FcsException("No business object for " + lf.toLightString());
			}
			if (f == null) {
				if (lf.name == null || lf.store == null) {
					throw new FcsException("No name or store for " + lf.toLightString());
				}
				lf.fileID = lf.fileID != null ? lf.fileID : UUID.randomUUID().toString();
				values[0] = true;
				return bus;
			}
			lf.fileID = f.getAttribute("id");
			boolean changed = checkin && (lf instanceof HostFile && ((HostFile) lf).newContent
					|| lf.size != Long.parseLong(Vault.attr(f, "size", "0")));
			for (Element c : Vault.kids(f, "copy")) {
				boolean here = c.getAttribute("location").equals(pf.location);
				if ((changed || here) && !(here && c.getAttribute("hashname").equals(pf.hashname))) {
					stale.add(phys(logical(f), c));
				}
			}
			return bus;
		});
		if (lf instanceof HostFile) {
			((HostFile) lf).newContent = false;
		}
		String id = lf.fileID, format = lf instanceof HostFile ? ((HostFile) lf).format : null, name = lf.name, store = lf.store;
		String size = Long.toString(lf.size), sum = lf.checksum, loc = pf.location, hash = pf.hashname, date = Instant.now().toString();
		inTransaction(() -> {
			change(r -> {
				Element o = Vault.find(r, "object", "id", busId);
				Element f = Vault.find(o, "file", "id", id);
				if (f == null) {
					f = (Element) o.appendChild(r.getOwnerDocument().createElement("file"));
					f.setAttribute("id", id);
					f.setAttribute("format", format == null ? "generic" : format);
				}
				if (values[0]) {
					f.setAttribute("name", name);
					f.setAttribute("store", store);
					f.setAttribute("size", size);
					f.setAttribute("checksum", sum == null ? "" : sum);
				}
				for (PhysicalFile s : stale) {
					Element c = copyAt(f, s.location);
					if (c != null && c.getAttribute("hashname").equals(s.hashname)) {
						f.removeChild(c);
					}
				}
				Element c = copyAt(f, loc);
				if (c == null) {
					c = (Element) f.appendChild(r.getOwnerDocument().createElement("copy"));
					c.setAttribute("location", loc);
				}
				c.setAttribute("hashname", hash);
				c.setAttribute("date", date);
			});
			for (PhysicalFile s : stale) {
				getPostCommitHandler().fcsRemoveFile(this, s.logical.store, s.location, s.hashname, s.logical.size, null, s.logical.checksum);
			}
		});
	}

	/** Drops the copy; its file is deleted on the FCS after commit. */
	@Override
	public void invalidate(PhysicalFile toDelete) throws Exception {
		String loc = toDelete.location, hash = toDelete.hashname;
		inTransaction(() -> {
			String id = read(r -> {
				Element f = need(r, toDelete.logical);
				Element c = copyAt(f, loc);
				if (c == null || !c.getAttribute("hashname").equals(hash)) {
					throw new FcsException("No copy " + toDelete.toLightString());
				}
				return f.getAttribute("id");
			});
			change(r -> files(r).stream().filter(f -> f.getAttribute("id").equals(id)).forEach(f -> {
				Element c = copyAt(f, loc);
				if (c != null && c.getAttribute("hashname").equals(hash)) {
					f.removeChild(c);
				}
			}));
			LogicalFile l = toDelete.logical;
			getPostCommitHandler().fcsRemoveFile(this, l.store, loc, hash, l.size, null, l.checksum);
		});
	}

	/**
	 * The recorded copies with one of the hashnames stored in the same place as the given
	 * location: that location, or another one (of any store) with the same path. With
	 * throwMissing an unknown location is an error.
	 */
	@Override
	public List<PhysicalFile> checkHashname(String location, String store, List<String> hashnames, boolean throwMissing) throws Exception {
		return read(r -> {
			String path = null;
			try {
				path = locationDef(r, location, store).getPath();
			} catch (FcsException e) {
				if (throwMissing) {
					throw e;
				}
			}
			List<PhysicalFile> l = new ArrayList<>();
			for (Element f : files(r)) {
				for (Element c : Vault.kids(f, "copy")) {
					String cl = c.getAttribute("location"), cs = f.getAttribute("store");
					if (hashnames.contains(c.getAttribute("hashname")) && (cl.equals(location) && cs.equals(store) || path != null && path.equals(pathOf(r, cl, cs)))) {
						l.add(phys(logical(f), c));
					}
				}
			}
			return l;
		});
	}

	private String pathOf(Element r, String location, String store) {
		try {
			return locationDef(r, location, store).getPath();
		} catch (FcsException e) {
			return null;
		}
	}

	/** Allows the deletion of the hashnames no recorded copy refers to any more (see {@link #checkHashname}). */
	@Override
	public List<String> callDeleteTrigger(List<String> files, LocationDef location) throws Exception {
		List<String> allowed = new ArrayList<>();
		for (String h : files) {
			if (checkHashname(location.getName(), location.getStorename(), List.of(h), false).isEmpty()) {
				allowed.add(h);
			}
		}
		return allowed;
	}

	/** Keys busid, format, fileid and newcontent; {@link #loadfrom} reads them back. */
	@Override
	public Map<String, String> getAdditionalInfo(LogicalFile file) {
		Map<String, String> m = new HashMap<>();
		if (file instanceof HostFile) {
			m.put("busid", ((HostFile) file).busId);
			m.put("format", ((HostFile) file).format);
			m.put("newcontent", ((HostFile) file).newContent ? "true" : null);
		}
		m.put("fileid", file.fileID);
		m.values().removeIf(Objects::isNull);
		return m;
	}

	@Override
	public LogicalFile loadfrom(Map<String, String> infos) {
		HostFile h = new HostFile(infos.get("busid"), infos.get("format"), null);
		h.fileID = infos.get("fileid");
		h.newContent = "true".equals(infos.get("newcontent"));
		return h;
	}

	@Override
	public boolean isCompressionDisableBetween(LocationDef first, LocationDef other) {
		return first.getURL() != null && first.getURL().equals(other.getURL());
	}

	/** The suffix, when given, is matched against the hashname and the file name. */
	@Override
	public Iterator<PhysicalFile> listFiles(LocationDef location, String ext) throws Exception {
		return read(r -> held(r, location.getStorename(), location.getName()).stream()
				.filter(p -> ext == null || ext.isEmpty() || p.hashname.endsWith("." + ext) || p.logical.name.endsWith("." + ext))
				.collect(Collectors.toList())).iterator();
	}

	@Override
	public long countFiles(LocationDef location) throws Exception {
		return read(r -> held(r, location.getStorename(), location.getName()).size());
	}

	/**
	 * Copies at the location synced within [begin, end] (null bounds are open). With all set every
	 * one of them; otherwise those present (presentAtTarget) or missing at the target location.
	 */
	@Override
	public Iterator<PhysicalFile> syncfileiterator(String store, String location, String target, Date begin,
			boolean presentAtTarget, Date end, boolean all) throws Exception {
		return read(r -> held(r, store, location).stream().filter(p -> {
			long d = ((PhysicalFileDate) p).syncdate;
			if (begin != null && d < begin.getTime() || end != null && d > end.getTime()) {
				return false;
			}
			return all || (target != null && copyAt(fileEl(r, p.logical), target) != null) == presentAtTarget;
		}).collect(Collectors.toList())).iterator();
	}

	/** Progress of a copy to a location; the stand-in only logs it. */
	@Override
	public void updateSync(String store, String location, String[] fileIds, long bytes) {
		Logger.log("FCSHost", "sync to " + store + "/" + location + " of " + fileIds.length + " files: " + bytes + " bytes", 1);
	}

	@Override
	public Map<String, PhysicalFile> getPhysicalsForLogical(LogicalFile logical) throws Exception {
		return read(r -> {
			Map<String, PhysicalFile> m = new HashMap<>();
			Element f = fileEl(r, logical);
			Vault.kids(f, "copy").forEach(c -> m.put(c.getAttribute("location"), phys(logical(f), c)));
			return m;
		});
	}

	/** The files whose id is the given one. */
	@Override
	public List<LogicalFile> retrieveLogicals(String fileId) throws Exception {
		return read(r -> files(r).stream().filter(f -> f.getAttribute("id").equals(fileId)).map(HostAbstraction::logical)
				.collect(Collectors.toList()));
	}

	@Override
	public List<Site> listSites() {
		throw new UnsupportedOperationException("listSites");
	}
}
