/*
 * Checks the two AsyncBatchDB writers. With AsyncSyncBatchDB, each row is queued through the
 * writer's addBatch while holding the statement's mutex. With AsyncRealBatchDB, the caller uses
 * the PreparedStatement's own addBatch and a periodic flush runs the batch. Both hand out prepared
 * statements per connection and SQL text and write what is still queued when stop is called.
 * instatiateProcessAsyncBatch picks the writer from the process.asyncdb system property; clear
 * resets that property and zenvizo.base after every test.
 */
package zenvizo.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AsyncBatchDBTest {
	@TempDir
	Path tmp;

	@AfterEach
	void clear() {
		System.clearProperty("zenvizo.base");
		System.clearProperty("process.asyncdb");
	}

	static String query(String url, String sql) throws Exception {
		StringBuilder sb = new StringBuilder();
		// Joins the first column of every row, each followed by a semicolon. A single count of 16
		// reads "16;", and an empty result gives an empty string.
		try (Connection c = DriverManager.getConnection(url, "sa", ""); ResultSet rs = c.createStatement().executeQuery(sql)) {
			while (rs.next())
				sb.append(rs.getString(1)).append(';');
		}
		return sb.toString();
	}

	@Test
	void realMainWritesTheTestRowsOnAJdbcResourceFile() throws Exception {
		String url = "jdbc:h2:" + tmp.resolve("test") + ";MODE=MySQL";
		Path xml = tmp.resolve("res.xml");
		Files.writeString(xml, "<jdbc-resource><driver-class>org.h2.Driver</driver-class><url>" + url
				+ "</url><user>sa</user><password></password></jdbc-resource>");
		// The real writer's main takes a jdbc-resource XML file and must insert 16 rows into
		// TEST_ASYNC_BATCH through its URL.
		AsyncRealBatchDB.main(new String[] { xml.toString() });
		assertEquals("16;", query(url, "select count(*) from TEST_ASYNC_BATCH"));
	}

	@Test
	void syncMainWritesTheTestRowsOnASourceName() throws Exception {
		Files.createDirectories(tmp.resolve("conf"));
		// The sync writer's main resolves a data source name through conf/resources.xml under
		// zenvizo.base. The copied project file must map jdbc/work to the H2 database under
		// db/h2/work.
		Files.copy(Path.of("src/main/base/conf/resources.xml"), tmp.resolve("conf/resources.xml"));
		System.setProperty("zenvizo.base", tmp.toString());
		AsyncSyncBatchDB.main(new String[] { "jdbc/work" });
		assertEquals("16;", query("jdbc:h2:" + tmp.resolve("db/h2/work") + ";MODE=MySQL", "select count(*) from TEST_ASYNC_BATCH"));
	}

	static final String INSERT = "insert into T(ID) values (?)";

	Connection table() throws Exception {
		Connection con = DriverManager.getConnection("jdbc:h2:" + tmp.resolve("p"), "sa", "");
		// ID is a primary key, so inserting the same value twice fails; the failing-batch test
		// relies on this.
		con.createStatement().execute("create table T(ID INTEGER PRIMARY KEY)");
		return con;
	}

	@Test
	void processStorageIsChosenByProcessAsyncdb() throws Exception {
		// With process.asyncdb unset, no process writer is made and the factory returns null.
		assertNull(AsyncBatchDB.instatiateProcessAsyncBatch("Store"));

		System.setProperty("process.asyncdb", "true");
		AsyncBatchDB sync = AsyncBatchDB.instatiateProcessAsyncBatch("Store");
		assertTrue(sync instanceof AsyncSyncBatchDB);
		sync.initialize();
		Connection con = table();
		for (int id = 1; id <= 3; id++) {
			PreparedStatement ps = sync.getPreparedStatement(con, INSERT);
			// The statement from getPreparedStatement is shared per connection and SQL. Setting
			// its parameter and queuing the row both happen while holding the mutex for that same
			// pair.
			synchronized (sync.getMutex(con, INSERT)) {
				ps.setInt(1, id);
				sync.addBatch(con, INSERT);
			}
		}
		// stop writes the three queued rows but leaves the caller's connection open, so the same
		// connection serves the real writer below.
		sync.stop();
		assertFalse(con.isClosed());
		assertEquals("1;2;3;", query("jdbc:h2:" + tmp.resolve("p"), "select ID from T order by ID"));

		System.setProperty("process.asyncdb", "real");
		AsyncBatchDB real = AsyncBatchDB.instatiateProcessAsyncBatch("Store");
		assertTrue(real instanceof AsyncRealBatchDB);
		real.initialize();
		// the usual JDBC form: one statement, several rows through its own addBatch
		PreparedStatement ps = real.getPreparedStatement(con, INSERT);
		for (int id = 4; id <= 6; id++) {
			ps.setInt(1, id);
			ps.addBatch();
		}
		real.stop();
		assertEquals("1;2;3;4;5;6;", query("jdbc:h2:" + tmp.resolve("p"), "select ID from T order by ID"));
		con.close();
	}

	@Test
	void aFailedBatchDoesNotStopTheLaterWrites() throws Exception {
		Connection con = table();
		// Built directly on the connection with a 100 ms period, so a flush runs during the 500 ms
		// sleep between the two groups of addBatch calls.
		AsyncRealBatchDB real = new AsyncRealBatchDB(con);
		real.setName("fail");
		real.setExecutePeriod(100);
		PreparedStatement ps = real.getPreparedStatement(con, INSERT);
		ps.setInt(1, 1);
		ps.addBatch();
		ps.addBatch(); // duplicate key: the batch fails
		// After the sleep, the failed batch has already run on its own. The expected table keeps
		// row 1 and also row 2, queued later and written at stop, so a failure does not stop the
		// writer.
		Thread.sleep(500);
		ps.setInt(1, 2);
		ps.addBatch();
		real.stop();
		assertEquals("1;2;", query("jdbc:h2:" + tmp.resolve("p"), "select ID from T order by ID"));
	}
}
