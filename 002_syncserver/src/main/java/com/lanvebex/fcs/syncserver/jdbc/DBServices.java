/*
 * Finds files that sit at a source location of a store but are not yet valid at a target location,
 * by querying the per-vault file tables over JDBC. Settings are read from the caller's map first
 * and then from a properties file wrapped in MatrixR. The connection and the vendor dialect
 * (Oracle or DB2) are set up lazily by the first query. Callers build a Marker with initMarker,
 * which resolves vault, store and location ids. They then call select with that same Marker to
 * page through the files vault by vault, or call selectSize for the total byte count. select
 * changes the Marker to record its position, so the same Marker must be passed to each later call.
 */
package com.lanvebex.fcs.syncserver.jdbc;

import com.lanvebex.fcs.syncserver.rule.IFCSSyncRule;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** database access class
 *	Provide services to read database table for addressing vaulted file
 */
public class DBServices {

	/**
	 * The vendor code picks which SQL dialect select and selectSize build; init refuses to finish
	 * while it stays unknown.
	 */
	private static final int VENDOR_UNKNOWN = 0;
    private static final int VENDOR_DB2 = 1;
    private static final int VENDOR_ORACLE = 2;

    /**
     * One connection is shared by every query; init opens it once and keeps it open, with
     * autocommit on.
     */
    private Connection 	connect = null;
	private boolean		initDone = false;
	private int         vendor = VENDOR_UNKNOWN; 
	
	/**
	 * Index 0 holds the caller's map and index 1 the properties file, so a key present in both
	 * takes the caller's value.
	 */
	private final Map settings[] = new Map[2];

	// file flag bit tested in LXFLAGS
	private static final int MASK = 32;
	
	/** ctor
		@param settings Hashtable of JDBC parameters and database information
		@param properties file of MatrixOne database properties

	*/	
	public DBServices(Map settings, File properties) throws Exception {
		super();
		this.settings[0] = settings;
		this.settings[1] = new MatrixR(properties);
	}

	/**
	 * Walks settings in order and stops at the first non-null value; returns null when neither
	 * source has the key.
	 */
	private String getPropN(String key)
	throws Exception {
		String result = null;
		for (int i=0; i<settings.length && result==null; ++i)
			result = (String)settings[i].get(key);
		return result;
	}
	/**
	 * Used for the settings a connection cannot do without (Driver, URL, Username, Password); an
	 * absent key fails with its name in the message.
	 */
	private String getProp(String key)
	throws Exception {
		String result = getPropN(key);
		if (result == null)
			throw new Exception("Property not Found : \""+key+"\"");
		return result;
	}

	/** lazy initialization of the JDBC connection and of the database vendor
	*/
	private void init() throws Exception {
		// initDone is set only after every step succeeds, so a failed attempt leaves it false and
		// the next query tries again.
		if (!initDone) {
		   	String className = getProp("Driver");
		   	Class.forName(className);
		
			String n;
			// The timeout is optional and must parse as an integer number of seconds; a
			// non-numeric value throws NumberFormatException.
			if (null != (n = getPropN("Timeout")))
				DriverManager.setLoginTimeout(Integer.valueOf(n).intValue());
			
		        connect = DriverManager.getConnection(
		        getProp("URL"),
		            getProp("Username"),
		            getProp("Password"));
			
			   connect.setAutoCommit(true);
		
			// An explicit Vendor setting wins; otherwise the vendor is inferred from the driver
			// class name, e.g. com.ibm.db2.jcc.DB2Driver gives DB2.
			String vendorName = getPropN("Vendor");
			if (null != vendorName) {
				if (vendorName.equalsIgnoreCase("db2"))
		        	vendor = VENDOR_DB2;
				else if (vendorName.equalsIgnoreCase("oracle"))
					vendor = VENDOR_ORACLE;
			}
			
			if (vendor == VENDOR_UNKNOWN) {
				if (className.endsWith("DB2Driver"))
					vendor = VENDOR_DB2;
				else if (className.endsWith("OracleDriver"))
					vendor = VENDOR_ORACLE;
			}

			// The connection is closed before throwing, and initDone stays false.
			if (vendor == VENDOR_UNKNOWN) {
				connect.close();
				throw new RuntimeException("Unknown driver ; please check jdbc properties");
			}
			
			initDone = true;
		}
	}

	private static String buildId(long vaultId, long fileId) {
		return ((0xFFFFL&(vaultId>>16)))+"."+
		((0xFFFFL&vaultId))+"."+
		((0xFFFFL&(fileId>>16)))+"."+
		((0xFFFFL&fileId));
	}
	/**
	 * With Schema "ADM" the tables become "ADM.lxFile_..."; without it the names stay unqualified.
	 */
	private String buildTablePrefix() throws Exception {
		String prefix = getPropN("Schema");
		return (prefix!=null? prefix+".":"");
	}
	/**
	 * Lowercase hex, left-padded to at least 8 digits: vaultId 255 gives "000000ff", so the table
	 * is lxFile_000000ff.
	 */
	private static String buildTableSuffix(long vaultId) {
		String n = Long.toString(vaultId, 16);
		while (n.length() < 8)
			n = "0" + n;
		return n;
	}
	/**
	 * Returns the text after the last '/': "a/b/c.txt" gives "c.txt", a path with no slash comes
	 * back whole, and a trailing slash gives "".
	 */
	private static String extractFileName(String filePath) {
		if (filePath == null)
			return null;
		int slash = filePath.lastIndexOf('/');
		return (slash>=0?filePath.substring(slash+1):filePath);
	}

	/**
	 	* class representing a selected object 
		*/
	public static class Select {
		public String busId;
		public long fileSize;
		public String filePath;
		public String fileName;
		public String fileFormat;
	}

	/** structure to use for traversing selection results vault by vault
		*/
	public class Marker {
		List<Long> vaultIdList;	// list of vaults to traverse (excludes ADMINISTRATION)
		long sourceId;			// MxLocation id for the source location
		long targetId;			// MxLocation id for the target location
		long storeId;			// MxStore id
		int currentVaultIndex;	// 0-based index in vaultIdList indicating current vault
		Long currentId;			// last file id read in the current vault (if any)
		/**
		 * With an empty vault list this is true at once, so select returns an empty list without
		 * querying.
		 */
		public boolean end() {
			return currentVaultIndex>=vaultIdList.size();
		}
	};

	/** Builds a marker for traversing the files of the given rule
	*/
	public Marker initMarker(IFCSSyncRule fcsRuleObject) throws Exception {
		Marker marker = new Marker();

		// resolve vault list and admin object ids

		String storeName = fcsRuleObject.getStoreName();

		// A source or destination named like the store itself is looked up as the ADMINISTRATION
		// location row.
		String sourceName = fcsRuleObject.getSourceName().equals(storeName)? "ADMINISTRATION" : fcsRuleObject.getSourceName();

		String targetName = fcsRuleObject.getDestName().equals(storeName)? "ADMINISTRATION" : fcsRuleObject.getDestName();
		
		// These lookups open the connection on first use; a missing store or location throws and
		// no marker is returned.
		marker.vaultIdList = selectVaultList();
		marker.storeId = selectAdminObjectId("MXSTORE", storeName);
		marker.sourceId = selectAdminObjectId("MXLOCATION", sourceName);
		marker.targetId = selectAdminObjectId("MXLOCATION", targetName);
		marker.currentVaultIndex = 0;
		marker.currentId = null;
		return marker;
	}

	/** Returns the next batch of files to synchronize, or an empty list when all vaults are traversed
	*/
	public List<Select> select(Marker marker, short maxResults) throws Exception {
		List<Select> list = null;
		// An empty vault advances the index and clears currentId, so one call skips all empty
		// vaults and returns the first non-empty batch. An empty result therefore means every
		// vault is done.
		while (!marker.end()) {
			list = select(
				marker.vaultIdList.get(marker.currentVaultIndex).longValue(),
				marker.storeId,
				marker.sourceId,
				marker.targetId,
				marker.currentId, maxResults, marker);
			if (list.size()>0)
				break;
			++marker.currentVaultIndex;
			marker.currentId = null;
		}
		// list is still null only when the marker had already reached the end on entry.
		if (list==null)
			list = new ArrayList<Select>();
		return list;
	}
	/**	Return the total size of the files to synchronize over all vaults
		*/
	public long selectSize(Marker marker) throws Exception {
		// Sums every vault regardless of the marker's position and leaves the marker unchanged.
		long total = 0L;
		Iterator<Long> i = marker.vaultIdList.iterator();
		while (i.hasNext()) {
			total += selectSize(i.next(), marker.storeId, marker.sourceId, marker.targetId);
		}
		return (total);
	}
	
	//------------------------------------- private portion --------------------------------------------
		
	private List<Select> select(long vaultId, long storeId, long sourceId, long targetId, Long currentId, int maxResults, Marker marker) throws Exception {
		init();
		List<Select> result = new ArrayList<Select>();

		String tablePrefix = buildTablePrefix();
		String tableSuffix = buildTableSuffix(vaultId);
	
		String sql = null;
		switch (vendor) {
		// Ft is the same file table restricted to the target location and outer-joined on object,
		// format and path. A source row qualifies when its bit 32 is clear and the target either
		// has no matching row or has that bit set. Ordering by LXBO is what lets the next call
		// resume with LXBO > currentId.
		case VENDOR_ORACLE:
			sql =
		"select Fs.LXBO,"+
		"       Fs.LXSIZE,"+
		"       Fs.LXPATH,"+
		"       F.NAME "+
		"from  "+
			tablePrefix+"lxFile_"+tableSuffix+" Fs,"+
		"       "+tablePrefix+"lxFile_"+tableSuffix+" Ft,"+
		"       "+tablePrefix+"MXFORMAT F"+
		" where Fs.LXSTORE=? and Fs.LXLOC=? and Ft.LXSTORE(+)=? and Ft.LXLOC(+)=? and"+
		"       Fs.LXBO=Ft.LXBO(+) and Fs.LXFMT=Ft.LXFMT(+) and Fs.LXPATH=Ft.LXPATH(+) and"+
		"       BITAND(Fs.LXFLAGS,"+MASK+") = 0 and (Ft.LXFLAGS is null or (BITAND(Ft.LXFLAGS,"+MASK+") <> 0)) and"+
		"       F.OID = Fs.LXFMT"+
 					(currentId!=null?
 			" and Fs.LXBO > ?":"")+
 			" order by Fs.LXBO ";
 			break;
 			
		// The same conditions are written with a LEFT OUTER JOIN of two subqueries. The bit test
		// uses integer division: flags 40 give 40/32 = 1 and MOD(1,2) = 1, so the bit is set.
		case VENDOR_DB2:
		sql = 
		"select Fs.LXBO,"+
		"       Fs.LXSIZE,"+
		"       Fs.LXPATH,"+
		"       F.NAME "+
		"from  "+
		"(select LXBO, LXSIZE, LXPATH, LXFMT, LXFLAGS"+
		"         from "+tablePrefix+"lxFile_"+tableSuffix+
		"         where LXSTORE=? and LXLOC=?"+
		") as Fs LEFT OUTER JOIN"+
		"       (select LXBO, LXSIZE, LXPATH, LXFMT, LXFLAGS"+ 
		"         from "+tablePrefix+"lxFile_"+tableSuffix+
		"         where LXSTORE=? and LXLOC=?"+
		") as Ft"+
		" on Fs.LXBO=Ft.LXBO and Fs.LXFMT=Ft.LXFMT and Fs.LXPATH=Ft.LXPATH,"+
		"       DB2ADM9.MXFORMAT F"+
		" where F.OID = Fs.LXFMT and MOD(Fs.LXFLAGS/"+MASK+",2)=0 and (Ft.LXFLAGS is null or MOD(Ft.LXFLAGS/"+MASK+",2)=1)"+
 					(currentId!=null?
 			" and Fs.LXBO > ?":"")+
 			" order by Fs.LXBO";
			break;
		default:
			throw new RuntimeException("unknown database vendor");
		}

		PreparedStatement statement = connect.prepareStatement(sql);
		ResultSet resultset = null;
		try {
			statement.setQueryTimeout(60);
			// Both dialects bind the same four values: store and source for Fs, then store and
			// target for Ft. The fifth value is bound only when resuming.
			statement.setLong(1, storeId);
			statement.setLong(2, sourceId);
			statement.setLong(3, storeId);
			statement.setLong(4, targetId);
			if (currentId != null)
				statement.setLong(5, currentId.longValue());
			resultset = statement.executeQuery();
			while (resultset.next()) {

			    Select select = new Select();
			    
			    int colIndex = 1;
			    long fileId = resultset.getLong(colIndex++);
			    // A full batch stops only where a new object starts: the next call resumes after
			    // marker.currentId, so the rest of an object's files must stay in this batch.
			    if (result.size()>=maxResults &&
			    	(resultset.wasNull() || marker.currentId == null || marker.currentId.longValue() != fileId))
			    	break;
			    // Example with maxResults 2 and rows for objects 7, 7, 7, 9: all three rows for 7
			    // are returned, the row for 9 stops the batch, and the next call starts after 7. A
			    // batch can therefore exceed maxResults.
			    if (!resultset.wasNull()) {
			    	marker.currentId = new Long(fileId);
			    	select.busId = buildId(vaultId, fileId);
			    } else {
			    	// this would happen only if inconsistencies within database are found
			    	select.busId = null;	
			    }			    
				long  l;
			    l = resultset.getLong(colIndex++);
			    // A NULL size is reported as -1. A NULL path leaves both filePath and fileName
			    // null.
			    select.fileSize = (resultset.wasNull()? -1L : l);
			    String s;
			    s = resultset.getString(colIndex++);
			    select.filePath = (resultset.wasNull()? null : s);
			    select.fileName = extractFileName(select.filePath);
			    s = resultset.getString(colIndex++);
			    select.fileFormat = (resultset.wasNull()? null : s);

			    result.add(select);
			}
		} finally {
			if (resultset != null)
				resultset.close();
			statement.close();			
		}
		return result;
	}		
		
	/**
	 * Uses the same join and filter as select, but without the format table, ordering or paging.
	 * It has a 600-second timeout because it aggregates a whole vault.
	 */
	private long selectSize(long vaultId, long storeId, long sourceId, long targetId) throws Exception {
		init();

		String tablePrefix = buildTablePrefix();
		String tableSuffix = buildTableSuffix(vaultId);
	
		String sql = null;
		switch (vendor) {
		case VENDOR_ORACLE:
			sql =
		"select SUM(Fs.LXSIZE) "+
		"from  "+
			tablePrefix+"lxFile_"+tableSuffix+" Fs,"+
		"       "+tablePrefix+"lxFile_"+tableSuffix+" Ft"+
		" where Fs.LXSTORE=? and Fs.LXLOC=? and Ft.LXSTORE(+)=? and Ft.LXLOC(+)=? and"+
		"       Fs.LXBO=Ft.LXBO(+) and Fs.LXFMT=Ft.LXFMT(+) and Fs.LXPATH=Ft.LXPATH(+) and"+
		"       BITAND(Fs.LXFLAGS,"+MASK+") = 0 and (Ft.LXFLAGS is null or (BITAND(Ft.LXFLAGS,"+MASK+") <> 0))";
			break;
		case VENDOR_DB2:
		sql = 
		"select SUM(Fs.LXSIZE) "+
		"from  "+
		"(select LXBO, LXSIZE, LXPATH, LXFMT, LXFLAGS"+
		"         from "+tablePrefix+"lxFile_"+tableSuffix+
		"         where LXSTORE=? and LXLOC=?"+
		") as Fs LEFT OUTER JOIN"+
		"       (select LXBO, LXSIZE, LXPATH, LXFMT, LXFLAGS"+ 
		"         from "+tablePrefix+"lxFile_"+tableSuffix+
		"         where LXSTORE=? and LXLOC=?"+
		") as Ft"+
		" on Fs.LXBO=Ft.LXBO and Fs.LXFMT=Ft.LXFMT and Fs.LXPATH=Ft.LXPATH"+
		" where MOD(Fs.LXFLAGS/"+MASK+",2)=0 and (Ft.LXFLAGS is null or MOD(Ft.LXFLAGS/"+MASK+",2)=1)";
			break;
		default:
			throw new RuntimeException("unknown database vendor");
		}

		long result = 0L;
		PreparedStatement statement = connect.prepareStatement(sql);
		ResultSet resultset = null;
		try {
			statement.setQueryTimeout(600);
			statement.setLong(1, storeId);
			statement.setLong(2, sourceId);
			statement.setLong(3, storeId);
			statement.setLong(4, targetId);
			resultset = statement.executeQuery();
			// SUM over no matching rows still returns one row, with NULL, which is counted here as
			// 0.
			resultset.next();
			long r = resultset.getLong(1);
			if (resultset.wasNull())
				r = 0L;
			result = r;
		} finally {
			if (resultset != null)
				resultset.close();
			statement.close();			
		}
		return result;
	}

	/**
	 * Lists every vault in MXLATTICE except ADMINISTRATION; rows with a NULL id are skipped.
	 */
	private List<Long> selectVaultList() throws Exception {
		init();
	
		List<Long> vaultIdList = new ArrayList<Long>();
		String sql = null;
		
		String tablePrefix = buildTablePrefix();
		String tableSuffix = "MXLATTICE";
		sql =
			 "select MXNAME, MXOID "+
			 "from "+tablePrefix+tableSuffix;

		PreparedStatement statement = connect.prepareStatement(sql);
		ResultSet resultset = null;
		try {
			statement.setQueryTimeout(60);
			resultset = statement.executeQuery();
			while (resultset.next()) {
				int colIndex = 1;
				String vaultName;
				vaultName = resultset.getString(colIndex++);
				if (!resultset.wasNull() &&
					vaultName.equals("ADMINISTRATION"))
					continue;
				
				long id = resultset.getLong(colIndex++);
			    if (!resultset.wasNull()) {
					// Example: -2 + 0x100000000 = 4294967294, which buildTableSuffix turns into
					// "fffffffe".
					if (id < 0L) // turn a negative signed 32-bit id into its unsigned value
						id += 0x100000000L;
			    	vaultIdList.add(new Long(id));
			    }
			}
		} finally {
			if (resultset != null)
				resultset.close();
			statement.close();			
		}
		return vaultIdList;
	}
		
	/**
	 * The name is bound as a parameter, while the table name comes from the caller's constant.
	 * Only the first matching row is used, and no row or a NULL id throws.
	 */
	private long selectAdminObjectId(String tableSuffix, String objectName) throws Exception {
		init();
	
		String sql = null;
		
		String tablePrefix = buildTablePrefix();
		sql =
			"select MXOID "+
			"from "+tablePrefix+tableSuffix+" "+
			"where MXNAME = ?";

		PreparedStatement statement = connect.prepareStatement(sql);
		ResultSet resultset = null;
		try {
			statement.setString(1, objectName);
			statement.setQueryTimeout(60);
			resultset = statement.executeQuery();
			if (!resultset.next())
				throw new RuntimeException(tableSuffix+" "+objectName+" not found in database");
			int colIndex = 1;
			long id = resultset.getLong(colIndex++);
		    if (resultset.wasNull())
		    	throw new RuntimeException(tableSuffix+" "+objectName+" has no id in database");
		    return id;
		} finally {
			if (resultset != null)
				resultset.close();
			statement.close();			
		}
	}
}
