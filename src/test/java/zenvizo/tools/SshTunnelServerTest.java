/*
 * Tests SshTunnelServer from an XML configuration file that defines two tunnels. Tunnel t1
 * forwards a local port through an SSH session to the echo server, and "off" is disabled. The test
 * sends text through the forward, then closes the session on the SSH server side, waits until t1
 * reports it disconnected, and expects the echo to work again once the tunnel reconnects.
 */
package zenvizo.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SshTunnelServerTest {
	@TempDir
	Path dir;

	/**
	 * The echo of text through the forward, tried until timeout seconds have passed.
	 */
	static String echo(int port, String text, int timeout) throws Exception {
		// Each attempt opens a new connection because the forward may not be listening yet. An
		// exception or a null reply, meaning closed before any answer, leads to another try 200 ms
		// later until the deadline fails the test.
		long end = System.currentTimeMillis() + timeout * 1000L;
		while (true) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				new PrintWriter(s.getOutputStream(), true).println(text);
				String r = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
				if (r != null)
					return r;
			}
			catch (Exception e) {
			}
			assertTrue(System.currentTimeMillis() < end, "no echo through the forward");
			Thread.sleep(200);
		}
	}

	@Test
	void forwardEchoesAndDroppedSessionIsReconnected() throws Exception {
		org.apache.sshd.server.SshServer sshd = SshTestServer.sshd(dir);
		ServerSocket echo = SshTestServer.echo();
		int local = SshTestServer.freePort();
		File conf = dir.resolve("tunnels.xml").toFile();
		Files.writeString(conf.toPath(), "<ssh-tunnel-server-config><ssh-tunnel-config><name>t1</name>"
			+ "<host>127.0.0.1</host><port>" + sshd.getPort() + "</port><user>jbx</user><password>pw</password>"
			+ "<ssh-tcp-forwarding><local-port>" + local + "</local-port><remote-host>127.0.0.1</remote-host>"
			+ "<remote-port>" + echo.getLocalPort() + "</remote-port></ssh-tcp-forwarding></ssh-tunnel-config>"
			+ "<ssh-tunnel-config><name>off</name><enabled>false</enabled><host>127.0.0.1</host><port>1</port>"
			+ "</ssh-tunnel-config></ssh-tunnel-server-config>");
		SshTunnelServer server = new SshTunnelServer();
		server.setConfigFile(conf.getPath());
		server.setDaemon(true);
		server.start();
		try {
			assertEquals("hello", echo(local, "hello", 10));
			// The tunnels map is keyed by the configured name.
			assertFalse(server.tunnels.get("off").isConnected());

			// close(true) closes each session immediately on the server side, which the client
			// sees as a dropped connection.
			sshd.getActiveSessions().forEach(s -> s.close(true));
			long end = System.currentTimeMillis() + 5000;
			// Waiting for the drop to be seen ensures that the next echo goes through a new
			// session.
			while (server.tunnels.get("t1").isConnected()) {
				assertTrue(System.currentTimeMillis() < end, "session not dropped");
				Thread.sleep(100);
			}
			// A longer timeout leaves room for the reconnection.
			assertEquals("again", echo(local, "again", 15));
		}
		finally {
			server.stopServer();
			sshd.stop(true);
			echo.close();
		}
	}
}
