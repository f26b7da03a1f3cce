/*
 * Tests SshServer: a client server keeps an SSH link to a central server with a remote forward,
 * and rebuilds it after the central restarts. The option -stop ends the program without serving.
 * getOpt reads a properties file with ${...} expansion. The admin command localdel-older deletes
 * files by name pattern and age. Servers are built under the temp folder by SshTestServer.
 */
package zenvizo.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SshServerTest {
	@TempDir
	Path dir;

	/**
	 * A client keeps its link to the central (key with pass phrase): the central reaches the
	 * client's admin commands through the remote forward, also after the central was restarted.
	 */
	@Test
	void clientLinkIsKeptAndReconnected() throws Exception {
		// The client key is protected by the pass phrase "secret". Its public half is copied into
		// the central's authorized_keys so the client can log in there.
		Path key = dir.resolve("id_rsa");
		SshKeyGen.generate(key.toString(), "secret", "client", com.jcraft.jsch.KeyPair.RSA, 2048);
		SshServer central = SshTestServer.server(dir.resolve("central"));
		Files.copy(Path.of(key + ".pub"), dir.resolve("central/conf/authorized_keys"));
		int centralPort = central.getPort();
		// remotePort is opened by the link's remote forward; a connection to it reaches the
		// client's own SSH server.
		int remotePort = SshTestServer.freePort();
		SshServer client = SshTestServer.server(dir.resolve("client"));
		client.setJeeboxClient(true);
		client.setJeeboxReconnectOnError(true);
		// A short retry delay keeps the reconnect within the 40 waits below.
		client.setJeeboxRetryDelay(1);
		client.setJeeboxHost("127.0.0.1");
		client.setJeeboxPort(centralPort);
		client.setJeeboxUser("jbx");
		client.setJeeboxPrivateKey(key.toString());
		client.setJeeboxPassphrase("secret");
		client.setJeeboxRemotePort(remotePort);
		central.start();
		client.start();
		try {
			SshTestServer.waitFor(() -> reached(remotePort), 40);

			central.stopServer();
			// Waiting until the client sees the link drop ensures the next check proves a new
			// link, not the old one.
			SshTestServer.waitFor(() -> !client.jeeboxSession.isConnected(), 40);
			central = SshTestServer.server(dir.resolve("central"));
			// The new central takes the old port so the client's configured host and port still
			// match.
			central.setPort(centralPort);
			central.start();
			SshTestServer.waitFor(() -> reached(remotePort), 40);
		}
		finally {
			client.stopServer();
			central.stopServer();
		}
	}

	static boolean reached(int port) {
		try {
			// Any failure, such as a refused connection, counts as not reached, so waitFor keeps
			// polling.
			return SshTestServer.exec(port, "bob", "pw", "listall").contains("main");
		}
		catch (Exception e) {
			return false;
		}
	}

	/** -stop ends the program instead of starting a server */
	@Test
	void stopOptionStartsNoServer() throws Exception {
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Dzenvizo.base=" + dir, "zenvizo.tools.SshServer", "-port", "0", "-stop").redirectErrorStream(true)
				.redirectOutput(dir.resolve("out.txt").toFile()).start();
		// The process gets up to 30 s; destroyForcibly then ends it if it still runs, before the
		// output is read.
		boolean ended = p.waitFor(30, java.util.concurrent.TimeUnit.SECONDS);
		p.destroyForcibly().waitFor();
		assertFalse(Files.readString(dir.resolve("out.txt")).contains("SshServer 127.0.0.1"));
		assertTrue(ended);
	}

	@Test
	void optionsAndAdminCommands() throws Exception {
		Path prop = dir.resolve("server.properties");
		// ${user.name} must be expanded from the system property of that name.
		Files.writeString(prop, "port=2345\njeeboxHost=${user.name}\nforwardingEnabled=true\n");
		SshServer s = new SshServer();
		assertTrue(s.getOpt(new String[] { "-prop", prop.toString(), "-stop" }));
		assertEquals(2345, s.getPort());
		assertEquals(System.getProperty("user.name"), s.getJeeboxHost());
		assertTrue(s.forwardingEnabled && s.stop);
		// getOpt returns false for -h.
		assertFalse(s.getOpt(new String[] { "-h" }));

		Path d = Files.createDirectories(dir.resolve("MTA"));
		// smtp_1.eml is 7 hours old and smtp_2.eml is new. other.eml is old but does not match
		// smtp_*.eml, so with a 6h limit only smtp_1.eml is deleted.
		Files.createFile(d.resolve("smtp_1.eml")).toFile().setLastModified(System.currentTimeMillis() - 7 * 3600000L);
		Files.createFile(d.resolve("smtp_2.eml"));
		Files.createFile(d.resolve("other.eml")).toFile().setLastModified(0);
		SshAdminCommand cmd = new SshAdminCommand("", s);
		assertEquals("1 file(s) deleted in " + d, cmd.executeCommand("localdel-older:" + d + ";smtp_*.eml;6h"));
		assertTrue(Files.exists(d.resolve("smtp_2.eml")) && Files.exists(d.resolve("other.eml")));
		// Without a pattern and age the command answers with ERR.
		assertTrue(cmd.executeCommand("localdel-older:" + d).startsWith("ERR"));
		assertTrue(cmd.executeCommand("nope").startsWith("ERR"));
	}
}
