/*
 * Shared fixtures for the hub tests: an ephemeral port picker, an Apache FtpServer with one test
 * user, a file writer that creates missing directories, and a polling wait.
 */
package zenvizo.hub;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * Serveurs de test sur 127.0.0.1 et fichiers d'entr&#233;e des agents.
 */
class HubServers {

	static int freePort() throws IOException {
		// Binding port 0 lets the OS choose a port, and the socket is closed on return so the
		// caller can bind that same port.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * Serveur FTP (utilisateur test / test) sur home.
	 */
	static FtpServer ftp(File home, int port) throws Exception {
		home.mkdirs();
		FtpServerFactory sf = new FtpServerFactory();
		ListenerFactory lf = new ListenerFactory();
		lf.setServerAddress("127.0.0.1");
		lf.setPort(port);
		sf.addListener("default", lf.createListener());
		BaseUser u = new BaseUser();
		u.setName("test");
		u.setPassword("test");
		u.setHomeDirectory(home.getPath());
		// WritePermission lets agents upload to and delete from home, which the sender and
		// receiver tests rely on.
		u.setAuthorities(List.<Authority>of(new WritePermission()));
		sf.getUserManager().save(u);
		FtpServer server = sf.createServer();
		server.start();
		return server;
	}

	static File write(File dir, String name, String content) throws IOException {
		dir.mkdirs();
		File f = new File(dir, name);
		// An existing file is overwritten, and the text is written as UTF-8.
		Files.writeString(f.toPath(), content);
		return f;
	}

	static boolean waitFor(java.util.function.BooleanSupplier cond, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		// The condition is checked before the deadline test, so it always runs at least once;
		// false comes only after the deadline has passed, checked every 200 ms.
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) return false;
			Thread.sleep(200);
		}
		return true;
	}
}
