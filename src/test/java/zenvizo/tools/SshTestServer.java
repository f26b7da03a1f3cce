/*
 * Holds the shared fixtures of the SSH tests. Tests use sshd or server as the SSH end, echo as a
 * forward target, exec as the client, waitFor to poll state that changes asynchronously, and
 * freePort to pick ports ahead of time. Everything listens on 127.0.0.1.
 */
package zenvizo.tools;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;

import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

/**
 * Test hosts on 127.0.0.1: an Apache MINA SSHD server (user "jbx", password "pw", forwarding) and a
 * TCP echo server.
 */
class SshTestServer {
	/**
	 * Port 0 lets the system choose a port; callers read sshd.getPort() after start. The host key
	 * is kept in dir/host.ser. The password check accepts only jbx/pw, and all forwarding is
	 * allowed so that tunnels and remote forwards can open.
	 */
	static org.apache.sshd.server.SshServer sshd(Path dir) throws Exception {
		org.apache.sshd.server.SshServer sshd = org.apache.sshd.server.SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(0);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(dir.resolve("host.ser")));
		sshd.setPasswordAuthenticator((u, p, s) -> "jbx".equals(u) && "pw".equals(p));
		sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
		sshd.start();
		return sshd;
	}

	static ServerSocket echo() throws Exception {
		// Port 0 gives a system-chosen port and 5 is the accept backlog; callers read
		// getLocalPort.
		ServerSocket ss = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"));
		// The accept loop runs in a daemon thread and gives each connection its own thread.
		// Closing the returned ServerSocket makes accept throw, which ends the loop silently.
		Thread t = new Thread(() -> {
			try {
				while (true) {
					Socket s = ss.accept();
					new Thread(() -> {
						try (InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
							// transferTo copies until the client ends its input, so each line sent
							// comes straight back.
							in.transferTo(out);
						}
						catch (Exception e) {
						}
					}).start();
				}
			}
			catch (Exception e) {
			}
		});
		t.setDaemon(true);
		t.start();
		return ss;
	}

	/**
	 * Runs command as an exec request on 127.0.0.1:port; the reply, trimmed.
	 */
	static String exec(int port, String user, String password, String command) throws Exception {
		com.jcraft.jsch.Session session = new com.jcraft.jsch.JSch().getSession(user, "127.0.0.1", port);
		session.setPassword(password);
		// Fresh test servers have unknown host keys, so host key checking is turned off.
		session.setConfig("StrictHostKeyChecking", "no");
		session.connect(5000);
		try {
			com.jcraft.jsch.ChannelExec c = (com.jcraft.jsch.ChannelExec) session.openChannel("exec");
			c.setCommand(command);
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			c.setOutputStream(out);
			c.connect();
			// The channel is polled every 20 ms with no time limit until the server closes it, so
			// the whole reply is in out.
			while (!c.isClosed())
				Thread.sleep(20);
			// The reply is decoded as UTF-8 so that accented replies compare correctly.
			return out.toString("UTF-8").trim();
		}
		finally {
			// The session is disconnected even when opening or running the channel throws.
			session.disconnect();
		}
	}

	/**
	 * Starts the project's SshServer on 127.0.0.1 (free port, admin commands, forwarding) with
	 * base/conf/principals.xml holding user bob (password pw, directory base/bob).
	 */
	static SshServer server(Path base) throws Exception {
		// principals.xml is rewritten on every call, so calling server again on the same base, as
		// the central restart does, works.
		java.nio.file.Files.createDirectories(base.resolve("conf"));
		java.nio.file.Files.writeString(base.resolve("conf/principals.xml"), "<principals><user><name>bob</name>"
			+ "<password>pw</password><parameters>directory=" + base.resolve("bob") + "</parameters></user></principals>");
		SshServer server = new SshServer();
		// The server is only configured here; callers must start it and wait for sshd.isStarted
		// before connecting.
		server.setPort(freePort());
		server.setHostKeyFile(base.resolve("conf/host.ser").toString());
		server.setAuthorizedKeysFile(base.resolve("conf/authorized_keys").toString());
		server.setPrincipalsFile(base.resolve("conf/principals.xml").toString());
		server.setDefaultHomeDirectory(base.toString());
		server.setForwardingEnabled(true);
		server.setZenvizoAdminEnabled(true);
		server.setDaemon(true);
		return server;
	}

	/**
	 * Polls every 100 ms and throws AssertionError("timeout") once the given seconds have passed;
	 * an exception from the test itself propagates at once.
	 */
	static void waitFor(java.util.concurrent.Callable<Boolean> test, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!test.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timeout");
			Thread.sleep(100);
		}
	}

	static int freePort() throws Exception {
		// The socket closes right away, so the port is only known to be free at that moment.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
