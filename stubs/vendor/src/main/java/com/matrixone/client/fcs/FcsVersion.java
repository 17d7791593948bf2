// Stand-in for the vendor FCS client library: an FCS release such as "R419".
package com.matrixone.client.fcs;

public final class FcsVersion {
	public static final FcsVersion R212 = new FcsVersion("R212");
	public static final FcsVersion R216 = new FcsVersion("R216");
	public static final FcsVersion R418 = new FcsVersion("R418");
	public static final FcsVersion R419 = new FcsVersion("R419");
	private static final FcsVersion CURRENT = new FcsVersion("R424");

	private final String version;
	private final int number;

	/** Reads "R" followed by the release number; any suffix is kept in the text only. */
	public FcsVersion(String version) {
		int end = 1;
		while (end < version.length() && Character.isDigit(version.charAt(end))) {
			end++;
		}
		if (!version.startsWith("R") || end == 1) {
			throw new IllegalArgumentException("Invalid FCS version " + version);
		}
		this.version = version;
		this.number = Integer.parseInt(version.substring(1, end));
	}

	public static FcsVersion getCurrentVersion() {
		return CURRENT;
	}

	public boolean IsStrictlyOlderVersionThan(FcsVersion other) {
		return number < other.number;
	}

	public String getVersionString() {
		return version;
	}

	@Override
	public String toString() {
		return version;
	}
}
