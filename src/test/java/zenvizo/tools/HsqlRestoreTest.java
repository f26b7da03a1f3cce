/*
 * Checks that HsqlRestore rebuilds an HSQL file database from a SCRIPT dump after first moving the
 * old files to a backup folder under zenvizo.home. Both system properties are cleared after each
 * test.
 */
package zenvizo.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HsqlRestoreTest {
	@TempDir
	Path tmp;

	@AfterEach
	void clear() {
		System.clearProperty("zenvizo.base");
		System.clearProperty("zenvizo.home");
	}

	@Test
	void movesTheOldFilesAndReplaysTheScript() throws Exception {
		File base = tmp.resolve("base").toFile(), home = tmp.resolve("home").toFile();
		System.setProperty("zenvizo.base", base.getPath());
		System.setProperty("zenvizo.home", home.getPath());
		// shutdown=true closes the database when its last connection ends, so its files are
		// complete on disk before the restore runs.
		String url = "jdbc:hsqldb:file:" + base + "/db/hsql/shop;shutdown=true";
		// Row 2 is inserted after the SCRIPT dump, so finding only row 1 afterwards shows the data
		// came from the script and not from the old files.
		SqlCopyTest.exec(url, SqlCopyTest.TABLE, "INSERT INTO ITEM VALUES(1,'pomme',1.50)", "SCRIPT '" + tmp.resolve("shop.sql") + "'",
				"INSERT INTO ITEM VALUES(2,'after',NULL)");

		HsqlRestore.main(new String[] { "-f", tmp.resolve("shop.sql").toString(), "-d", "shop" });

		assertEquals("1 pomme 1.50;", SqlCopyTest.rows(url, "ITEM"));
		// The old database files are expected in a single BACKUP- folder under home, including
		// shop.script.
		File[] backups = home.listFiles();
		assertEquals(1, backups.length);
		assertTrue(backups[0].getName().startsWith("BACKUP-"));
		assertTrue(Files.exists(backups[0].toPath().resolve("shop.script")));
	}
}
