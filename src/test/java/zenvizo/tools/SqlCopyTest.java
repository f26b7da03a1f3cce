/*
 * Runs the SqlCopy command line end to end against embedded databases created in a JUnit temporary
 * directory. Each test first builds the source and destination tables with exec, then calls
 * SqlCopy.main with option arguments. It then reads the destination back with rows, which flattens
 * the whole table into one string so that a single assertEquals checks it. The first test copies
 * an HSQLDB file database into H2. The second reads a gzipped SQL script and names the destination
 * through the conf/resources.xml found under the zenvizo.base system property.
 */
package zenvizo.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SqlCopyTest {
	@TempDir
	Path tmp;

	/**
	 * Rows are read in ID order and each becomes "ID NAME PRICE;". getBigDecimal keeps the column
	 * scale, so 1.50 prints as "1.50". A SQL NULL price comes back as a null object, which
	 * StringBuilder.append writes as "null".
	 */
	static String rows(String url, String table) throws Exception {
		StringBuilder sb = new StringBuilder();
		try (Connection c = DriverManager.getConnection(url, "sa", ""); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("select ID, NAME, PRICE from " + table + " order by ID")) {
			while (rs.next())
				sb.append(rs.getInt(1)).append(' ').append(rs.getString(2)).append(' ').append(rs.getBigDecimal(3)).append(';');
		}
		return sb.toString();
	}

	static void exec(String url, String... sql) throws Exception {
		try (Connection c = DriverManager.getConnection(url, "sa", ""); Statement s = c.createStatement()) {
			for (String q : sql)
				s.execute(q);
		}
	}

	/**
	 * Both ends use the same definition so the column types match; NUMERIC(10,2) is what makes two
	 * decimal places appear in the expected strings.
	 */
	static final String TABLE = "CREATE TABLE ITEM(ID INTEGER PRIMARY KEY, NAME VARCHAR(20), PRICE NUMERIC(10,2))";

	@Test
	void copiesEveryTableClearingTheOldRowsAndKeepingDecimalsAndNulls() throws Exception {
		// With shutdown=true HSQLDB closes the file database when its last connection closes, so
		// exec leaves no open database behind before SqlCopy connects.
		String src = "jdbc:hsqldb:file:" + tmp.resolve("src") + ";shutdown=true";
		String dest = "jdbc:h2:" + tmp.resolve("dest");
		exec(src, TABLE, "INSERT INTO ITEM VALUES(1,'pomme',1.50)", "INSERT INTO ITEM VALUES(2,'poire',NULL)");
		// Row 9 exists only in the destination, so its absence from the expected string shows that
		// -clear empties the table before the copy.
		exec(dest, TABLE, "INSERT INTO ITEM VALUES(9,'old',0)");

		// The test pairs the "s:" prefix with the source URL and "d:" with the destination URL.
		SqlCopy.main(new String[] { "s:-url", "s:" + src, "d:-url", "d:" + dest, "-clear" });
		assertEquals("1 pomme 1.50;2 poire null;", rows(dest, "ITEM"));
	}

	@Test
	void copiesFromAGzippedBackupScript() throws Exception {
		File gz = tmp.resolve("backup.sql.gz").toFile();
		try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(gz))) {
			// One statement a line, compressed with gzip; the row 3 kiwi 2.25 is the only data the
			// assertion expects.
			out.write(("CREATE SCHEMA PUBLIC AUTHORIZATION DBA\n"
					+ "CREATE CACHED TABLE BK(ID INTEGER PRIMARY KEY, NAME VARCHAR(20), PRICE NUMERIC(10,2))\n"
					+ "INSERT INTO BK VALUES(3,'kiwi',2.25)\n").getBytes());
		}
		// the destination is the JDBC source "work" of the shipped conf/resources.xml
		Files.createDirectories(tmp.resolve("conf"));
		Files.copy(Path.of("src/main/base/conf/resources.xml"), tmp.resolve("conf/resources.xml"));
		// Cleared in the finally below so that later tests in the same JVM never see this base
		// directory.
		System.setProperty("zenvizo.base", tmp.toString());
		// The test opens the H2 file db/h2/work under the temporary base, in MySQL mode, and
		// expects SqlCopy to have written its rows there.
		String dest = "jdbc:h2:" + tmp.resolve("db/h2/work") + ";MODE=MySQL";
		// The table is created beforehand and "-tables BK" limits the copy to it.
		exec(dest, TABLE.replace("ITEM", "BK"));

		try {
			SqlCopy.main(new String[] { "-backup", gz.getPath(), "d:-source", "d:work", "-tables", "BK" });
		} finally {
			System.clearProperty("zenvizo.base");
		}
		assertEquals("3 kiwi 2.25;", rows(dest, "BK"));
	}
}
