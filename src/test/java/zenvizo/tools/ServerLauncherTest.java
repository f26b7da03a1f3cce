/*
 * Runs ServerLauncher as a separate JVM from a properties file that lists two LpdServers, one of
 * them disabled. It checks which ports listen, then stops the launcher through its admin port with
 * the -stop command. The child's output goes to out.log in the temp folder.
 */
package zenvizo.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerLauncherTest {
	@TempDir
	Path tmp;

	static boolean listening(int port) {
		try (Socket s = new Socket("127.0.0.1", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Test
	void startsTheListedServersSkipsDisabledOnesAndStopsOnShutdown() throws Exception {
		// Three free ports: one for the enabled server, one for the disabled server and one for
		// the launcher's admin service; each probe socket is closed so the child can bind the
		// port.
		int lpd = LpdServerTest.freePort(), off = LpdServerTest.freePort(), admin = LpdServerTest.freePort();
		File props = tmp.resolve("servers.properties").toFile();
		// Each server is a name=class entry with name.property keys; disable-<name>=true keeps a
		// listed server from starting.
		Files.writeString(props.toPath(), "servicePort=" + admin + "\nadminLogin=admin\nadminPassword=secret\n"
				+ "lpd=zenvizo.tools.LpdServer\nlpd.port=" + lpd + "\nlpd.bind-address=127.0.0.1\n"
				+ "off=zenvizo.tools.LpdServer\noff.port=" + off + "\ndisable-off=true\n");
		// Uses Surefire's test class path when it is set, and the JVM's own otherwise, so the
		// child finds both the main and the test classes.
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", cp,
				"zenvizo.tools.ServerLauncher", "-f", props.getPath()).redirectErrorStream(true)
				.redirectOutput(tmp.resolve("out.log").toFile()).start();
		try {
			// Waits up to 10 s for the enabled server to accept connections.
			for (int i = 0; i < 100 && !listening(lpd); i++)
				Thread.sleep(100);
			assertTrue(listening(lpd), "lpd server started");
			assertFalse(listening(off), "disabled server skipped");
			// the stop command gives up silently when a reply takes more than 500 ms: a loaded machine may need a retry
			for (int i = 0; i < 3 && p.isAlive(); i++) {
				ServerLauncher.main(new String[] { "-f", props.getPath(), "-stop" });
				p.waitFor(5, TimeUnit.SECONDS);
			}
			assertFalse(p.isAlive(), "stopped by shutdown");
			// Exit status 0 shows the launcher shut down through its own stop path rather than
			// being killed.
			assertEquals(0, p.exitValue());
		} finally {
			// Kills the child if it is still alive after a failure, so it never outlives the test.
			p.destroyForcibly();
		}
	}
}
