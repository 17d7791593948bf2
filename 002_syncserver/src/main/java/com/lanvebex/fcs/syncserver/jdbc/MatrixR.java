package com.lanvebex.fcs.syncserver.jdbc;

import com.matrixone.client.fcs.Mime64;
import com.matrixone.util.Security;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * A Properties object loaded from a file whose get translates two keys for DBServices: Driver is
 * mapped from legacy names to a JDBC driver class, and Password is Base64-decoded and decrypted.
 * Every other key is read as stored, and the file stream is closed even if loading fails.
 */
public class MatrixR extends Properties {
	public MatrixR(File file) throws IOException {
		super();
		FileInputStream px = new FileInputStream(file);
		InputStream p = new BufferedInputStream(px);
		try {
			load(p);
		} finally {
			p.close();
		}
	}

	/** overridden Properties.get() method to translate MatrixOne legacy fields 
		*/
	@Override
	public Object get(Object key) throws NullPointerException {
		// Only three legacy values are accepted, and any other value throws. An absent Driver
		// makes s.equals throw NullPointerException. This path runs only when the caller's map in
		// DBServices lacks Driver, since that map is checked first.
		if (key.equals("Driver")) {
			String s = getProperty("Driver");
			if (s.equals("Oracle/OCI70") || s.equals("Oracle/OCI80"))
				s = "oracle.jdbc.driver.OracleDriver";
			else if (s.equals("DB2/CLI"))
				s = "com.ibm.db2.jcc.DB2Driver";
			else
				throw new RuntimeException("Unsupported driver : "+s); 
			return s;
		} else if (key.equals("Password")) {
			// an encrypted password is prefixed with '=' and Base64 encoded
			String s = getProperty("Password");
			if (s != null) {
				// An absent Password returns null, and getProp then reports it as missing. A value
				// without the leading '=' is rejected. The decrypted bytes are read as UTF-8, and
				// any decoding failure becomes a RuntimeException.
				if (s.startsWith("=")) {
					try {
						String sx = s.substring(1);
						s = new String(
							Security.deCrypt(Mime64.decode(sx)),	// decrypt
							"UTF8");
					} catch (Exception x) {
						x.printStackTrace();
						throw new RuntimeException(x.getMessage());
					}
				} else
					throw new RuntimeException("Unsupported database encryption"); 
			}
			return s;
		}
		return getProperty((String) key);
	}

}
