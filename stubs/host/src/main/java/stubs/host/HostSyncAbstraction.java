// Stand-in for the host's metadata backend: FcsSyncServerAbstraction (files to sync, DB rules, tenants, cloud fetcher).
package stubs.host;

import com.lanvebex.fcs.backend.FcsAbstraction;
import com.lanvebex.fcs.backend.Tenant;
import com.lanvebex.fcs.backend.model.LogicalFile;
import com.lanvebex.fcs.syncserver.BusTNR;
import com.lanvebex.fcs.syncserver.FCSSyncFlow;
import com.lanvebex.fcs.syncserver.FcsSyncServerAbstraction;
import com.lanvebex.fcs.syncserver.IFCSPredictiveFetcher;
import com.lanvebex.fcs.syncserver.PredicateNode;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * The sync server's view of a vault, on top of a {@link HostAbstraction}. A DB rule row is a
 * {@code dbrule} element whose attributes give the row's columns; run dates are written at once,
 * as ISO-8601 instants.
 */
public class HostSyncAbstraction implements FcsSyncServerAbstraction {
	private static final String RULE = "FCSSyncServerRule.", SYNC = "FCSSyncServerSyncRule.";
	private final HostAbstraction fcs;

	HostSyncAbstraction(HostAbstraction fcs) {
		this.fcs = fcs;
	}

	@Override
	public FcsAbstraction getFCSAbstraction() {
		return fcs;
	}

	/** The name only labels the context: it opens the same vault for the same user. */
	@Override
	public FcsSyncServerAbstraction getFrameContext(String name) {
		return new HostSyncAbstraction((HostAbstraction) fcs.getFrameContext(name));
	}

	@Override
	public void close() {
		fcs.close();
	}

	@Override
	public String getTracePath() throws Exception {
		return fcs.tracePath();
	}

	/**
	 * Files of the flow's store held at its source and missing at its destination, of the objects
	 * passing the test, in the given formats (null for all).
	 */
	private List<LogicalFile> pending(FCSSyncFlow flow, Predicate<Element> object, Collection<String> formats) throws Exception {
		return fcs.read(r -> {
			List<LogicalFile> l = new ArrayList<>();
			for (Element o : Vault.kids(r, "object")) {
				for (Element f : object.test(o) ? Vault.kids(o, "file") : List.<Element>of()) {
					if (f.getAttribute("store").equals(flow.getStore()) && (formats == null || formats.contains(f.getAttribute("format")))
							&& HostAbstraction.copyAt(f, flow.getSource()) != null && HostAbstraction.copyAt(f, flow.getDest()) == null) {
						HostFile h = HostAbstraction.logical(f);
						h.source = flow.getSource();
						l.add(h);
					}
				}
			}
			return l;
		});
	}

	@Override
	public Iterator<LogicalFile> getLogicalFileIterator(List<String> formats, FCSSyncFlow flow) throws Exception {
		return pending(flow, o -> true, formats).iterator();
	}

	/** The filter reads its text form on the object's attributes; the dates and batch size are not used. */
	@Override
	public Iterator<LogicalFile> getLogicalFileIterator(PredicateNode filter, String fromDate, String toDate, short batchsize,
			FCSSyncFlow flow) throws Exception {
		Predicate<Map<String, String>> p = filter == null ? a -> true : Filter.parse(filter.toString());
		return pending(flow, o -> {
			Map<String, String> a = new HashMap<>();
			NamedNodeMap m = o.getAttributes();
			for (int i = 0; i < m.getLength(); i++) {
				a.put(m.item(i).getNodeName(), m.item(i).getNodeValue());
			}
			return p.test(a);
		}, null).iterator();
	}

	@Override
	public Iterator<LogicalFile> getListIterator(Iterator<BusTNR> objects, FCSSyncFlow flow) {
		List<BusTNR> tnrs = new ArrayList<>();
		objects.forEachRemaining(tnrs::add);
		try {
			return pending(flow, o -> tnrs.stream().anyMatch(t -> t != null && t.getType().equals(o.getAttribute("type"))
					&& t.getName().equals(o.getAttribute("name")) && t.getRevision().equals(o.getAttribute("revision"))), null).iterator();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public long getSizeOfSync(FCSSyncFlow flow) throws Exception {
		return pending(flow, o -> true, null).stream().mapToLong(l -> l.size).sum();
	}

	@Override
	public List<HashMap<String, String>> getDBRules() {
		try {
			return fcs.read(r -> Vault.kids(r, "dbrule").stream().map(e -> {
				HashMap<String, String> m = new HashMap<>();
				for (String k : List.of("id", "name", "modified")) {
					m.put(k, e.getAttribute(k));
				}
				m.put("type", Vault.attr(e, "type", "FCSSyncServerSyncRule"));
				for (String k : List.of("triggerType", "triggerValue", "lastStart", "lastEnd")) {
					m.put(RULE + k, e.getAttribute(k));
				}
				m.put(RULE + "concurrency", Vault.attr(e, "concurrency", "1"));
				for (String k : List.of("store", "locationSource", "locationDestination")) {
					m.put(SYNC + k, e.getAttribute(k));
				}
				return m;
			}).collect(Collectors.toCollection(ArrayList::new)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void setLastRunDate(String ruleId, Calendar date) {
		setDate(ruleId, "lastStart", date);
	}

	@Override
	public void setLastFinishedRunDate(String ruleId, Calendar date) {
		setDate(ruleId, "lastEnd", date);
	}

	private void setDate(String ruleId, String column, Calendar date) {
		String value = date.toInstant().toString();
		try {
			if (ruleId != null && fcs.read(r -> Vault.find(r, "dbrule", "id", ruleId)) != null) {
				fcs.vault.commit(List.of(r -> Vault.find(r, "dbrule", "id", ruleId).setAttribute(column, value)));
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public Date parseDate(String date) {
		return Date.from(Instant.parse(date));
	}

	@Override
	public List<Tenant> listTenant() throws Exception {
		synchronized (fcs.home) {
			return Vault.kids(fcs.home.root(), "tenant").stream().map(e -> {
				Tenant t = new Tenant();
				t.name = e.getAttribute("name");
				t.id = e.getAttribute("id");
				t.active = Boolean.parseBoolean(e.getAttribute("active"));
				return t;
			}).collect(Collectors.toList());
		}
	}

	@Override
	public IFCSPredictiveFetcher getPredictiveFetcher(PredictiveFetcherType type, HashMap<String, String> param) {
		if (type != PredictiveFetcherType.cloud) {
			throw new UnsupportedOperationException("Predictive fetcher " + type);
		}
		return new CloudFetcher();
	}

	@Override
	public void execImport(Map<String, String> param) {
		throw new UnsupportedOperationException("execImport");
	}

	/**
	 * Per store, one flow from the location a file is read from (its store's own location when it
	 * is there) to each location of the store missing the file, with those files.
	 */
	static final class CloudFetcher implements IFCSPredictiveFetcher {
		@Override
		public Map<FCSSyncFlow, ArrayList<LogicalFile>> getPredictions(FcsSyncServerAbstraction backend) {
			try {
				return ((HostAbstraction) backend.getFCSAbstraction()).read(r -> {
					Map<FCSSyncFlow, ArrayList<LogicalFile>> m = new LinkedHashMap<>();
					for (Element s : Vault.kids(r, "store")) {
						String store = s.getAttribute("name");
						List<String> locations = new ArrayList<>(List.of(store));
						Vault.kids(s, "location").forEach(l -> locations.add(l.getAttribute("name")));
						for (Element f : HostAbstraction.files(r)) {
							Element src = f.getAttribute("store").equals(store) ? HostAbstraction.source(new HostFile(), f) : null;
							for (String l : src == null ? List.<String>of() : locations) {
								if (HostAbstraction.copyAt(f, l) == null) {
									HostFile h = HostAbstraction.logical(f);
									h.source = src.getAttribute("location");
									m.computeIfAbsent(new FCSSyncFlow(store, h.source, l), k -> new ArrayList<>()).add(h);
								}
							}
						}
					}
					return m;
				});
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public String getBusType() {
			return "";
		}

		@Override
		public Map<String, String> getImportProperties() {
			throw new UnsupportedOperationException("getImportProperties");
		}

		@Override
		public String toLogString() {
			return "CloudFetcher";
		}
	}
}
