package com.lanvebex.fcs.backend;

/**
 * A reference file to check in: the URL it is read from, and the correlation ID, file name and
 * format it is recorded with.
 */
public class FcsRefFileInfo {
	private String url;
	private String corelationID;
	private String filename;
	private String format;

	/**
	 * No argument is checked here, so any getter may return null; only the constructor assigns the
	 * fields.
	 */
	public FcsRefFileInfo(String url, String corelationID, String filename, String format) {
		this.url = url;
		this.corelationID = corelationID;
		this.filename = filename;
		this.format = format;
	}

	public String getUrl() {
		return url;
	}

	public String getCorelationID() {
		return corelationID;
	}

	public String getFilename() {
		return filename;
	}

	public String getFormat() {
		return format;
	}
}
