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
		ServerSocket ss = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			try {
				while (true) {
					Socket s = ss.accept();
					new Thread(() -> {
						try (InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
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

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
