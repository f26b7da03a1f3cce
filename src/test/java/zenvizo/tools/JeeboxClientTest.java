/*
 * Starts JeeboxClient from a generated properties file, then waits until the central SSH server
 * can reach the client's admin commands over the remote port. The client key is created with a
 * passphrase, and its public half is installed as the central's authorized key, so the client's
 * key login is expected to succeed.
 */
package zenvizo.tools;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JeeboxClientTest {
	@TempDir
	Path dir;

	/**
	 * JeeboxClient started from its -prop file keeps the link to the central: the central reaches
	 * the client's admin commands through the remote forward.
	 */
	@Test
	void startsFromItsPropertiesAndLinksToTheCentral() throws Exception {
		Path key = dir.resolve("id_rsa");
		SshKeyGen.generate(key.toString(), "secret", "client", com.jcraft.jsch.KeyPair.RSA, 2048);
		SshServer central = SshTestServer.server(dir.resolve("central"));
		Files.copy(Path.of(key + ".pub"), dir.resolve("central/conf/authorized_keys"));
		central.start();
		Path base = dir.resolve("client");
		SshTestServer.server(base);
		// The remote port is picked beforehand so that the test knows which port to poll on the
		// central side.
		int remotePort = SshTestServer.freePort();
		Path prop = dir.resolve("jeebox.properties");
		// The file points the client's own SSH server at the home prepared under base, and points
		// its link at the central with the key, passphrase and remote port. Reconnect on error is
		// enabled with a retry delay of 1.
		Files.writeString(prop, "port=" + SshTestServer.freePort() + "\nhostKeyFile=" + base.resolve("conf/host.ser")
				+ "\nprincipalsFile=" + base.resolve("conf/principals.xml") + "\ndefaultHomeDirectory=" + base
				+ "\nzenvizoAdminEnabled=true\njeeboxClient=true\njeeboxReconnectOnError=true\njeeboxRetryDelay=1"
				+ "\njeeboxHost=127.0.0.1\njeeboxPort=" + central.getPort() + "\njeeboxUser=jbx\njeeboxPrivateKey=" + key
				+ "\njeeboxPassphrase=secret\njeeboxRemotePort=" + remotePort + "\n");
		System.setProperty("zenvizo.base", base.toString());
		// main runs on a daemon thread, so a client that never returns does not keep the JVM alive
		// after the test.
		Thread client = new Thread(() -> {
			try {
				JeeboxClient.main(new String[] { "-prop", prop.toString() });
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		client.setDaemon(true);
		client.start();
		try {
			// Waits up to 40 for the remote port to answer; the central is stopped in finally
			// whether or not it did.
			SshTestServer.waitFor(() -> SshServerTest.reached(remotePort), 40);
		} finally {
			central.stopServer();
		}
	}
}
