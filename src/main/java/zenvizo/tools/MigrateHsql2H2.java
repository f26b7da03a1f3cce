/*
 * Copies every HSQLDB database under the base directory's db/hsql folder into an H2 database of
 * the same name under db/h2, and is meant to run once. migrate has HSQLDB dump each database into
 * a SQL script, then populate replays that script line by line on a new H2 connection, rewriting
 * column types and binding hex literals as binary parameters. A "migrated" marker file in the H2
 * folder is written only after every database succeeds, so later calls do nothing. The credentials
 * given to the constructor must be in place before migrate runs.
 */
package zenvizo.tools;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.ExternalConfig;
import zenvizo.util.HexaBytes;
import zenvizo.util.StringUtility;

public class MigrateHsql2H2
{
	/**
	 * Default account for the HSQLDB source; user and password are used only for the HSQLDB
	 * connections, h2user and h2password only for the H2 ones.
	 */
	String user="sa";
	String password;
	String h2user="sa";
	String h2password;
	String basedir = System.getProperty("zenvizo.base");

	/**
	 * Source credentials are replaced only when usr is non-null, and target credentials only when
	 * the config defines "user", so a null usr or config keeps the "sa" defaults with null
	 * passwords.
	 */
	public MigrateHsql2H2(final String usr, final String pass, final ExternalConfig ec)
	{
		if (usr != null)
		{
			this.user = usr;
			this.password = pass;
		}
		if (ec != null && ec.getConfigProperty() != null)
		{
			final ConfigProperty[] cp = ec.getConfigProperty();
			final String val = (String) ConfigProperty.getValue("user", cp);
			if (val != null)
			{
				this.h2user = val;
				this.h2password = (String) ConfigProperty.getValue("password", cp);
			}
		}
	}

	public String getBasedir()
	{
		return basedir;
	}
	public void setBasedir(final String basedir)
	{
		this.basedir = basedir;
	}

	/**
	 * Returns false without touching any database when the marker exists or the HSQLDB folder is
	 * missing or empty, and true once all databases are copied and the marker is written.
	 */
	public boolean migrate() throws Exception
	{
		StringBuilder sb = new StringBuilder(basedir);
		sb.append(File.separatorChar).append("db");
		sb.append(File.separatorChar).append("h2");
		final String h2Dir = sb.toString();
		File mark = new File(h2Dir+File.separator+"migrated");
		if (mark.exists()) return false;
		// The H2 folder is created before any check so that H2 can create its database files in
		// it.
		new File(h2Dir).mkdirs();

		sb = new StringBuilder(basedir);
		sb.append(File.separatorChar).append("db");
		sb.append(File.separatorChar).append("hsql");
		String hsqlDir = sb.toString();
		File hsql = new File(hsqlDir);
		if (!hsql.exists()) return false;
		String[] db = hsql.list();
		if (db == null || db.length == 0) return false;

		// Both drivers are loaded up front so DriverManager can resolve the jdbc:hsqldb and
		// jdbc:h2 URLs below.
		Class.forName("org.hsqldb.jdbcDriver").getDeclaredConstructor().newInstance();
		Class.forName("org.h2.Driver").getDeclaredConstructor().newInstance();

		int i=0, dot;
		String dbName;
		Connection conn;
		Statement stmt;
		String fn;
		String hsqlUrl, h2Url;
		try
		{
		for (; i<db.length; i++)
			if (db[i].endsWith(".data"))
			{
				// The database name is the text before the first dot, so "store.data" opens
				// jdbc:hsqldb:<dir>/store and later creates jdbc:h2:<h2Dir>/store.
				dot = db[i].indexOf(".");
				dbName = db[i].substring(0, dot);
				hsqlUrl = "jdbc:hsqldb:"+hsqlDir+File.separator+dbName;
				conn = DriverManager.getConnection(hsqlUrl, user, password);
				stmt = conn.createStatement();
				fn = hsqlDir+File.separator+dbName+".sql";
				// Any dump left by an earlier run is removed, so the script replayed below comes
				// only from this SCRIPT command.
				new File(fn).delete();
				stmt.execute("SCRIPT '"+fn+"'");
				stmt.close();
				conn.close();

				h2Url = "jdbc:h2:"+h2Dir+File.separator+dbName;
				System.err.println("Script "+fn);
				// Connecting with an H2 URL creates an empty database at that path, which populate
				// then fills from the dump.
				conn = DriverManager.getConnection(h2Url, h2user, h2password);
				populate(conn, fn);
				conn.close();
			}
		}
		catch (Exception x)
		{
			System.err.println("Exception catched "+x);
			// Rethrowing skips the marker below, so a failed run is retried in full on the next
			// call.
			throw x;
		}
		FileOutputStream out = new FileOutputStream(mark);
		out.write("migrated".getBytes());
		out.close();
		return true;
	}

	private String translate2H2(String fn) throws Exception
	{
		BufferedReader in = new BufferedReader(new FileReader(fn));
		fn += ".h2";
		BufferedWriter out = new BufferedWriter(new FileWriter(fn));
		String line=null;
		while ((line = in.readLine()) != null)
		{
			if (line.startsWith("CREATE SCHEMA")
			|| line.startsWith("GRANT DBA")
			|| line.startsWith("CREATE USER"))
			continue;
			out.write(line);
			out.write(";");
			out.newLine();
		}
		out.close();
		return (fn);
	}

	/**
	 * Each script line is handled as one statement, and a failing statement is printed and skipped
	 * so the remaining lines still load.
	 */
	private void populate(final Connection conn, final String fn) throws Exception
	{
		System.err.println("Populate from "+fn);
		BufferedReader in = new BufferedReader(new FileReader(fn));
		String line=null;
		while ((line = in.readLine()) != null)
		{
			if (line.startsWith("CREATE SCHEMA")
			|| line.startsWith("GRANT DBA")
			|| line.startsWith("CREATE USER"))
			continue;
			// Rows of this table are never copied, although its CREATE TABLE line still is.
			if (line.startsWith("INSERT INTO QRTZ_JOB_DETAILS"))
			continue;

			String hex=null;
			byte[] blob=null;
			boolean isObject=false;
			int idx;

			// The single-character columns of tables whose names begin with QRTZ_ become BOOLEAN;
			// the loop repeats until no VARCHAR(1) is left on the line.
			if (line.indexOf(" QRTZ_") > 0)
			{
				while (line.indexOf("VARCHAR(1)") > 0)
				{
					line = StringUtility.replace(line, "VARCHAR(1)", "BOOLEAN");
				}
			}
			while (line.indexOf("LONGVARBINARY") > 0)
			{
				line = StringUtility.replace(line, "LONGVARBINARY", "BLOB");
			}
			// decode the unicode escapes of the HSQL script, keeping only the low byte
			idx = line.indexOf("\\u");
			if (idx > 0)
			{
				StringBuilder sb = new StringBuilder();
				for (idx=1; (idx = line.indexOf("\\u")) >= 0;)
				{
					sb.append(line.substring(0, idx));
					final byte[] code = HexaBytes.fromHexa(line.substring(idx+4, idx + 6));
					sb.append((char)(code[0]&0xFF));
					line = line.substring(idx+6);
				}
				sb.append(line);
				line = sb.toString();
			}
			// serialized objects and class files are passed as a blob parameter
			idx = line.indexOf(",'aced00057");
			if (idx == -1)
			{
				if (line.startsWith("INSERT INTO ZENVIZO_CLASSES"))
				idx = line.indexOf(",'cafebabe00");
			}
			else isObject=true;
			// Only the first such literal on a line is bound: for "...VALUES(1,'aced0005...')" idx
			// moves from the comma to the opening quote, end finds the closing quote, and the line
			// becomes "...VALUES(1,?)" with the hex decoded into blob.
			if (idx > 0)
			{
				idx++;
				final int end = line.indexOf("'", idx+1);
				hex = line.substring(idx+1, end);
				StringBuilder sb = new StringBuilder(line.substring(0, idx));
				sb.append("?");
				sb.append(line.substring(end+1));
				line = sb.toString();
				blob = HexaBytes.fromHexa(hex);
			}
			// Lines without a binary literal run as plain SQL on a fresh Statement that is closed
			// at once.
			if (blob == null)
			{
				final Statement stmt = conn.createStatement();
				try { stmt.execute(line); }
				catch (SQLException x){System.err.println("["+line+"] "+x);} //ignore exceptions
				stmt.close();
				continue;
			}

			PreparedStatement stmt = null;
			try
			{
				// The rewritten line has exactly one "?" placeholder, filled with the decoded
				// bytes.
				stmt = conn.prepareStatement(line);
				stmt.setBytes(1, blob);
				stmt.executeUpdate();
			}
			catch (SQLException x)
			{System.err.println("["+line+"] "+x);} //ignore exceptions
			finally
			{ if (stmt != null) stmt.close(); }
		}
		in.close();
	}

	/**
	 * Only "-dir <path>" is read, overriding the zenvizo.base system property; a trailing "-dir"
	 * with no value is ignored.
	 */
	public static void main(final String[] args) throws Exception
	{
		final MigrateHsql2H2 mig = new MigrateHsql2H2("sa", null, null);
		for (int i=0; i<args.length;i++)
			if ("-dir".equals(args[i]) && i<args.length-1)
			{
				i++;
				mig.setBasedir(args[i]);
			}
		mig.migrate();
	}
}
