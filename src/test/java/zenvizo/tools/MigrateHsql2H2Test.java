/*
 * Builds an HSQLDB file database under base/db/hsql, runs the migration tool on base, and reads
 * the copy back from base/db/h2 using SqlCopyTest's helpers.
 */
package zenvizo.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MigrateHsql2H2Test {
	@TempDir
	Path tmp;

	@Test
	void migratesTheRowsOnceWithTheirAccents() throws Exception {
		String base = tmp.toAbsolutePath().toString();
		// CACHED TABLE keeps the rows on disk, and shutdown=true closes the file on last
		// disconnect, so the migration finds the rows written here.
		SqlCopyTest.exec("jdbc:hsqldb:file:" + base + "/db/hsql/shop;shutdown=true", SqlCopyTest.TABLE.replace("TABLE", "CACHED TABLE"),
				"INSERT INTO ITEM VALUES(1,'crème éè',1.50)", "INSERT INTO ITEM VALUES(2,'poire',NULL)");

		MigrateHsql2H2.main(new String[] { "-dir", base });
		assertEquals("1 crème éè 1.50;2 poire null;", SqlCopyTest.rows("jdbc:h2:" + base + "/db/h2/shop", "ITEM"));

		MigrateHsql2H2 again = new MigrateHsql2H2("sa", null, null);
		again.setBasedir(base);
		// A second run over the same base returns false, showing the rows are migrated only once.
		assertFalse(again.migrate());
	}
}
