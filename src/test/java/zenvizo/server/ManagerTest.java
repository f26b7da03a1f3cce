package zenvizo.server;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ManagerTest {
	@TempDir
	Path tmp;

	@AfterEach
	void clear() {
		System.clearProperty("zenvizo.base");
	}

	@Test
	void connectsToTheSourceOfThatJndiNameOnly() throws Exception {
		Files.createDirectories(tmp.resolve("conf"));
		Files.copy(Path.of("src/main/base/conf/resources.xml"), tmp.resolve("conf/resources.xml"));
		System.setProperty("zenvizo.base", tmp.toString());
		try (Connection c = Manager.getInstance().getConnection("jdbc/work")) {
			assertTrue(c.getMetaData().getURL().startsWith("jdbc:h2:" + tmp));
		}
		assertThrows(SQLException.class, () -> Manager.getInstance().getConnection("jdbc/none"));
	}
}
