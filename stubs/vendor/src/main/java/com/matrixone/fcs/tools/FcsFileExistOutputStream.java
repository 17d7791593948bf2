// Stand-in for the vendor FCS client library: download target that writes the checked out files
// into a directory.
package com.matrixone.fcs.tools;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FcsFileExistOutputStream {
	private final File directory;

	public FcsFileExistOutputStream(String directory) {
		this.directory = new File(directory);
	}

	/** Writes a zip answer entry by entry, any other answer as the file its disposition names. */
	public void receive(byte[] body, String contentType, String disposition) throws IOException {
		if (contentType != null && contentType.startsWith("application/zip")) {
			try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(body))) {
				for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
					if (!e.isDirectory()) {
						Files.write(target(e.getName()).toPath(), zip.readAllBytes());
					}
				}
			}
		} else {
			int i = disposition == null ? -1 : disposition.indexOf("filename=");
			if (i < 0) {
				throw new IOException("FCS answer names no file");
			}
			Files.write(target(disposition.substring(i + 9).replace("\"", "").trim()).toPath(), body);
		}
	}

	private File target(String name) {
		return new File(directory, new File(name).getName());
	}
}
