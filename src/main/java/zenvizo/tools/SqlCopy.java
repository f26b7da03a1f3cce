/*
 * Copies table rows from a source JDBC connection to a destination connection. main reads the
 * arguments and opens the source. With -backup, the source is a backup script replayed into an
 * in-memory HSQLDB database; otherwise SqlLess opens it from the "s:" options. SqlLess then opens
 * the destination from the "d:" options, main runs copy() and closes both connections. copy lists
 * the tables, optionally empties each one in the destination, then inserts every selected source
 * row through a positional insert, and commits once at the end. Both connections must be set
 * before copy is called.
 */
package zenvizo.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;
import zenvizo.util.ZipUtility;

@ClassVersion(date= {"17/09/2013", "17/12/2013"}, reason= {"stop using File.deleteOnExit()", "copy()"})
public class SqlCopy {
	// Source and destination must both be set before copy(); copy only reads from srcConn and only
	// writes to destConn.
	Connection srcConn, destConn;
	
	// Static, so it is shared by every instance; when non-null, only the "mbo" table is filtered
	// by it.
	static String identifier;
	boolean debug;
	// Comma-separated table names; when empty, copy takes every source table whose type is TABLE.
	String tables;
	boolean clearOldValues;
	// Per-table row limit; zero or negative means no limit.
	int maxrow;
	
	// Options that take a value match only when another argument follows; otherwise they fall
	// through, and like any unknown argument they are ignored.
	public final static void main(String args[]) throws Exception {
		if (args.length == 0) {
			usage();
			return;
		}
		
		ArrayList<String> lsrc = new ArrayList<String>();
		ArrayList<String> ldest = new ArrayList<String>();
		
		String backup = null;
		
		SqlCopy copy = new SqlCopy();
		
		for (int i=0; i<args.length; i++) {
			if ("-backup".equals(args[i]) && i < (args.length-1)) {
				backup = args[++i];
			}
			else if ("-tables".equals(args[i]) && i < (args.length-1)) {
				copy.setTables(args[++i]);
			}
			else if ("-maxrow".equals(args[i]) && i < (args.length-1)) {
				// A non-numeric value makes Integer.parseInt throw, and main stops before any
				// connection is opened.
				copy.setMaxrow(Integer.parseInt(args[++i]));
			}
			else if ("-id".equals(args[i]) && i < (args.length-1)) {
				identifier = args[++i];
			}
			else if ("-clear".equals(args[i])) {
				copy.setClearOldValues(true);
			}
			else if ("-d".equals(args[i])) {
				copy.setDebug(true);
			}
			else if (args[i].startsWith("s:")) {
				// The "s:" prefix is stripped, so "s:-x" gives "-x" to the source SqlLess options.
				lsrc.add(args[i].substring(2)); 
			}
			else if (args[i].startsWith("d:")) {
				ldest.add(args[i].substring(2)); 
			}
			else if ("-?".equals(args[i])) {
				usage();
				return;
			}
		}
		
		String srcArgs[] = lsrc.toArray(new String[lsrc.size()]);
		String destArgs[] = ldest.toArray(new String[ldest.size()]);
		
		// With -backup, the collected "s:" options are never used.
		if (backup != null)
			copy.setSrcConn(copy.getConnectionFromBackup(backup));
		else {
			SqlLess sqlSrc = new SqlLess();
			sqlSrc.getOpts(srcArgs);
			sqlSrc.connect();
			copy.setSrcConn(sqlSrc.getConnection());
		}
		
		SqlLess sqlDest = new SqlLess();
		sqlDest.getOpts(destArgs);
		sqlDest.connect();
		copy.setDestConn(sqlDest.getConnection());

		copy.copy();
		
		copy.getSrcConn().close();
		copy.getDestConn().close();
	}

	private static void usage() {
		System.err.println("usage: SqlCopy <s:src_param><d:dest_param>[-tables t1[,t2]][-clear (clear old values)][-maxrow value][-d (debug)]");
	}
	
	public void copy() throws SQLException {
		copy(tables, clearOldValues, maxrow);
	}
	
	// Uses the arguments, not the fields, so one instance can run several copies with different
	// settings.
	public void copy(String tables, boolean clearOldValues, int maxrow) throws SQLException {
		Statement srcStmt = srcConn.createStatement();
		String table[] = null;
		
		if (!StringUtility.isEmpty(tables)) {
			table = StringUtility.toArray(tables, ",");
		}
		else {
			ArrayList<String> t = new ArrayList<String>();
			DatabaseMetaData dbmd = srcConn.getMetaData();
			// All-null patterns list every table; JDBC puts TABLE_NAME in column 3 and TABLE_TYPE
			// in column 4, and the type test drops views and system tables.
			ResultSet rs = dbmd.getTables(null, null, null, null);
			while (rs.next()) {
				String tname = rs.getString(3);
				String ttype = rs.getString(4);
				if ("table".equalsIgnoreCase(ttype))
					t.add(tname);	
			}
			rs.close();
			table = t.toArray(new String[t.size()]);
		}
		
		// The metadata branch always yields an array, possibly empty, so only the tables-string
		// branch can reach this.
		if (table == null) {
			if (debug)
				System.out.println("no table defined - exiting");
			return;
		}
		
		for (int i=0; i<table.length; i++) {
			// Each table is emptied just before it is copied, in list order; with auto-commit off,
			// the delete and the inserts are committed together at the end.
			if (clearOldValues) {
				Statement destStmt = destConn.createStatement();
				int ret = destStmt.executeUpdate("delete from "+table[i]);
				System.out.println("<- delete from " + table[i] +" ("+ret+" records removed)");
			}
			
			System.out.println("-> select * from " + table[i]);
			ResultSet rs = null;
			// With identifier "AB", the parameter is "AB%", so only rows whose MESMBO starts with
			// AB are copied; "%" or "_" inside the identifier also act as LIKE wildcards.
			if ("mbo".equals(table[i]) && identifier != null) {
				PreparedStatement mboStmt = srcConn.prepareStatement("select * from " + table[i] +" where MESMBO like ?");
				mboStmt.setString(1, identifier + "%");
				rs = mboStmt.executeQuery();
			}
			else {
				rs = srcStmt.executeQuery("select * from " + table[i]);
			}

			ResultSetMetaData rsm = rs.getMetaData();
			// No column list is given, so the destination table needs the same column count and
			// order as the source; 3 columns give "insert into t values (?,?,?)".
			StringBuilder sb = new StringBuilder("insert into ");
			sb.append(table[i]).append(" values (");
			for (int j=0; j<rsm.getColumnCount(); j++) {
				if (j > 0)
					sb.append(",");
				sb.append("?");
			}
			sb.append(")");
			
			if (debug)
				System.err.println("<- " + sb.toString());
			
			PreparedStatement ps = destConn.prepareStatement(sb.toString());
			
			int line = 0;
			// rs.next() runs before the limit test; with maxrow 2, rows 1 and 2 are inserted and
			// the third row is fetched but not copied.
			while (rs.next() && (maxrow <= 0 || line < maxrow)) {
				line ++;
				for (int j=1; j<=rsm.getColumnCount(); j++) {
					// NUMERIC goes through BigDecimal to keep scale, LONGVARBINARY as raw bytes,
					// and every other type as a string cut to the display size, so a 12-character
					// value in a size-10 column keeps its first 10.
					String type = rsm.getColumnTypeName(j);
					int length = rsm.getColumnDisplaySize(j);
					if ("NUMERIC".equals(type)) {
						ps.setBigDecimal(j, rs.getBigDecimal(j));
					}
					else if ("LONGVARBINARY".equals(type)) {
						ps.setBytes(j, rs.getBytes(j));
					}
					else {
						String s = rs.getString(j);
						// truncate values longer than the column size
						if (s != null && s.length() > length)
							s = s.substring(0, length);
						ps.setString(j, s);
					}
				}
				
			   // A failed row is skipped and the loop continues; line still counts it, so the
			   // debug total counts attempted rows, not inserted ones.
			   try {
					ps.executeUpdate();
				}
				catch (SQLException e) {
					if (debug) {
						System.err.println("error line " + line + " : " + e.getMessage());
					}
				}
			}
			
			if (debug)
				System.err.println("<- insert " + line + " records into " + table[i]);
		}
		
		// A single commit covers all tables when the destination is not in auto-commit mode.
		if (! destConn.getAutoCommit())
			destConn.commit();
	}
	
	public void setSrcConn(String backup) throws Exception {
			setSrcConn(getConnectionFromBackup(backup));
	}
	
	// Every call opens the same named in-memory database, so in one JVM the replayed tables
	// accumulate across calls.
	public Connection getConnectionFromBackup(String fileName) throws Exception {
		// replay the backup script into an in-memory HSQLDB database
		Class.forName("org.hsqldb.jdbcDriver").getDeclaredConstructor().newInstance();
		Connection conn = DriverManager.getConnection("jdbc:hsqldb:mem:memory");
		Statement stmt = conn.createStatement();
		 
		File file = new File(fileName);
		if (! file.exists())
			throw new IllegalArgumentException(fileName+" : file not found");

		boolean gzippedFile = false;
		// A ".gz" backup is unpacked to a temporary file that is read in its place and deleted
		// after the replay.
		if (file.getName().endsWith(".gz")) {
			gzippedFile = true;
			File out = File.createTempFile("backup", "sql");
			ZipUtility.Gunzip(file, out);
			file = out;
		}
		
		BufferedReader reader = new BufferedReader(new FileReader(file));
		
		String line;
		// Each line runs as one statement, so the script must hold one complete statement per
		// line.
		while ((line = reader.readLine()) != null) {
			// drop the CACHED keyword so that tables are created in memory
			int pos = line.indexOf(" CACHED ");
			// " CACHED " has 8 characters: "CREATE CACHED TABLE T(...)" becomes "CREATE TABLE
			// T(...)".
			if (pos != -1)
				line = line.substring(0, pos) + " " + line.substring(pos + 8);
			
			try {
				stmt.execute(line);
			}
			catch (SQLException e) {
				// Failures of schema, user and DBA-grant lines are skipped silently; any other
				// failure is printed and the replay goes on.
				if (line.startsWith("CREATE SCHEMA") || line.startsWith("CREATE USER") || line.startsWith("GRANT DBA"))
					continue;
				
				System.err.println("SQL error in ["+line+"] : "+e.getMessage());
				e.printStackTrace();
			}
		}
		
		reader.close();
		stmt.close();
		 
		if (gzippedFile) {
			file.delete();
		}
		
		// The caller owns the returned connection and must close it.
		return conn;
	}

	public Connection getSrcConn() {
		return srcConn;
	}

	public void setSrcConn(Connection srcConn) {
		this.srcConn = srcConn;
	}

	public Connection getDestConn() {
		return destConn;
	}

	public void setDestConn(Connection destConn) {
		this.destConn = destConn;
	}

	public static String getIdentifier() {
		return identifier;
	}

	// Static setter: the change affects every instance.
	public static void setIdentifier(String identifier) {
		SqlCopy.identifier = identifier;
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public String getTables() {
		return tables;
	}

	public void setTables(String tables) {
		this.tables = tables;
	}

	public boolean isClearOldValues() {
		return clearOldValues;
	}

	public void setClearOldValues(boolean clearOldValues) {
		this.clearOldValues = clearOldValues;
	}

	public int getMaxrow() {
		return maxrow;
	}

	public void setMaxrow(int maxrow) {
		this.maxrow = maxrow;
	}
	
}
