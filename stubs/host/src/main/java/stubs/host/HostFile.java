// Stand-in for the host's metadata backend: a logical file, one file of a business object.
package stubs.host;

import com.lanvebex.fcs.backend.model.LogicalFile;

import java.util.Comparator;

/**
 * Two instances are the same logical file when they carry the same file id; without one, only
 * the instance itself.
 */
public class HostFile extends LogicalFile {
	private static final Comparator<String> NULLS = Comparator.nullsFirst(Comparator.naturalOrder());
	private static final Comparator<LogicalFile> ORDER = Comparator.comparing((LogicalFile l) -> l.store, NULLS)
			.thenComparing(l -> l.fileID, NULLS).thenComparing(l -> l.name, NULLS);

	/** Id of the business object the file belongs to. */
	public String busId;
	public String format;
	/** Location to copy the file from when it is held at several; set by the sync iterators. */
	public String source;
	/** Set by checkinStart: the checkin brings new content, which replaces every copy of the file. */
	public boolean newContent;

	public HostFile() {
	}

	public HostFile(String busId, String format, String name) {
		this.busId = busId;
		this.format = format;
		this.name = name;
	}

	@Override
	public String getId() {
		return busId;
	}

	@Override
	public int compareTo(LogicalFile o) {
		return ORDER.compare(this, o);
	}

	@Override
	public boolean equals(Object o) {
		return this == o || fileID != null && o instanceof LogicalFile && fileID.equals(((LogicalFile) o).fileID);
	}

	@Override
	public int hashCode() {
		return fileID == null ? System.identityHashCode(this) : fileID.hashCode();
	}
}
