/*
 * Runs JeeboxChecker commands against clients registered in ConfigurationManager and checks the
 * per-client result lines. One client is backed by a live SSH test server, one points at a port
 * with nothing listening, and one is never registered. A local zenvizo.home provides the library
 * and MTA files, the client side has its own home with logs, and the previous zenvizo.home is
 * restored at the end.
 */
package zenvizo.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zenvizo.mssante.ConfigurationManager;
import zenvizo.server.deploy.runtime.SshDomainProxy;

class JeeboxCheckerTest {
	@TempDir
	Path dir;

	/**
	 * Builds a client entry with fixed credentials; only the name, domain and port vary between
	 * clients.
	 */
	static SshDomainProxy client(String name, String domain, int port) {
		SshDomainProxy sdp = new SshDomainProxy();
		sdp.setName(name);
		sdp.setDomain(domain);
		sdp.setPort(port);
		sdp.setUser("bob");
		sdp.setPassword("pw");
		return sdp;
	}

	@Test
	void processJeeboxOverTheClients() throws Exception {
		Path home = dir.resolve("home");
		Files.createDirectories(home.resolve("lib"));
		Files.writeString(home.resolve("lib/a.jar"), "jar");
		Files.createDirectories(home.resolve("MTA"));
		// A last-modified time of 0 makes the file as old as possible, so cleanup is expected to
		// delete it.
		Files.createFile(home.resolve("MTA/smtp_1.eml")).toFile().setLastModified(0);
		Path clientHome = dir.resolve("client");
		SshServer server = SshTestServer.server(clientHome);
		Files.createDirectories(clientHome.resolve("lib"));
		Files.createDirectories(clientHome.resolve("logs"));
		Files.writeString(clientHome.resolve("logs/MTA.log"), "mta log line");
		String old = System.getProperty("zenvizo.home");
		System.setProperty("zenvizo.home", home.toString());
		server.start();
		try {
			SshTestServer.waitFor(() -> server.sshd != null && server.sshd.isStarted(), 10);
			ConfigurationManager.addJeeboxClient(client("c1", "dom", server.getPort()));
			// c2 points at a free port where no server was started, so it is expected to report
			// not connected; c3 is never added and reports an error.
			ConfigurationManager.addJeeboxClient(client("c2", "default", SshTestServer.freePort()));
			String[] names = { "c1", "c2", "c3" };
			JeeboxChecker checker = new JeeboxChecker();

			// Results come back in the order of names, one "name : result" line each.
			String[] r = checker.processJeebox(names, "listall");
			assertTrue(r[0].startsWith("c1 : ") && r[0].contains("main"), r[0]);
			assertEquals("c2 : not connected", r[1]);
			assertTrue(r[2].startsWith("c3 : error"), r[2]);

			// Each command is checked on c1: cleanup counts the files removed from home/MTA,
			// jbxlog returns the client's logs/MTA.log, and update copies lib/a.jar into the
			// client's lib. An unknown command yields null after the prefix, and a null name list
			// yields null.
			assertEquals("c1 : 1 file(s) deleted in " + home.resolve("MTA"), checker.processJeebox(names, "cleanup")[0]);
			assertEquals("c1 : mta log line", checker.processJeebox(names, "jbxlog")[0]);
			assertEquals("c1 : 1 librarie(s) updated", checker.processJeebox(names, "update")[0]);
			assertTrue(Files.exists(clientHome.resolve("lib/a.jar")));
			assertEquals("c1 : null", checker.processJeebox(names, "other")[0]);
			assertNull(checker.processJeebox(null, "listall"));
		}
		finally {
			server.stopServer();
			if (old == null)
				System.clearProperty("zenvizo.home");
			else
				System.setProperty("zenvizo.home", old);
		}
	}
}
