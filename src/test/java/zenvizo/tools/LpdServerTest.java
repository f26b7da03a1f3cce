/*
 * Starts an LpdServer thread on a free loopback port and sends it two jobs over the RFC 1179
 * receive-job exchange. It checks that the configured task sees each job, and that a connection
 * from an address outside the authorized set is closed. The task class is compiled at test time
 * into a temp folder, so only the loader given to the server can find it. That proves the class
 * spec is resolved through the server thread's context class loader. Collect instances all write
 * to the shared static queue, which the test polls in send order.
 */
package zenvizo.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.simoes.lpd.common.PrintJob;

class LpdServerTest {
	/**
	 * Shared between the task instance the server creates and the test thread; a blocking queue
	 * lets poll wait for the server's worker to hand over each job.
	 */
	static final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<String>();

	/** The LpdTask the server loads by name (-pc); its property comes from the class spec. */
	public static class Collect implements LpdTask {
		String prefix;

		public void setPrefix(String prefix) {
			this.prefix = prefix;
		}

		public void processJob(PrintJob job, String ipaddr) {
			// Builds one record per job from the prefix, the job name, the user id from the
			// control file's P line, the data file contents and the client address, joined by "|".
			// With the spec prefix "got:", job 001 and data "first", this gives
			// got:001|bob|first|127.0.0.1.
			received.add(prefix + job.getName() + "|" + job.getControlFile().getControlFileCommands().getUserId() + "|"
					+ new String(job.getDataFile().getContents()) + "|" + ipaddr);
		}
	}

	/** A loader, as ToolLauncher's over ${zenvizo.home}/lib, that alone knows the task class HiddenCollect. */
	static ClassLoader hiddenTask(Path dir) throws Exception {
		// The subclass adds nothing and exists only in dir, so loading it by name fails unless the
		// URLClassLoader below is used.
		Path src = Files.writeString(dir.resolve("HiddenCollect.java"), "package zenvizo.tools; public class HiddenCollect extends LpdServerTest.Collect {}");
		// Compiles against the test class path so the superclass LpdServerTest.Collect resolves; a
		// non-zero compiler status fails the test here.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"), "-d", dir.toString(), src.toString()));
		return new URLClassLoader(new URL[] { dir.toUri().toURL() }, LpdServerTest.class.getClassLoader());
	}

	static int freePort() throws Exception {
		// Port 0 lets the OS pick any free port; the socket closes at once so the server can bind
		// the same number afterwards.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static void ack(InputStream in) throws Exception {
		// The server acknowledges each command and each file with a single zero byte; end of
		// stream (-1) or any other byte fails the assertion.
		assertEquals(0, in.read());
	}

	/** Sends one job the way an LPD client does (RFC 1179: receive job, control file, data file). */
	static void sendJob(int port, String job, String data) throws Exception {
		try (Socket s = new Socket("127.0.0.1", port)) {
			OutputStream out = s.getOutputStream();
			InputStream in = s.getInputStream();
			out.write("\002lp\n".getBytes());
			ack(in);
			// Control file lines: H host, P user, J job name, and l to print the data file
			// dfA+job+client, for example dfA001client for job 001.
			byte[] cf = ("Hclient\nPbob\nJ" + job + "\nldfA" + job + "client\n").getBytes();
			// Subcommand 2 announces the control file by byte count and name; the count must equal
			// cf.length, because the server reads that many bytes and then the trailing zero.
			out.write(("\002" + cf.length + " cfA" + job + "client\n").getBytes());
			ack(in);
			out.write(cf);
			out.write(0);
			ack(in);
			// Subcommand 3 announces the data file; data.length() equals the byte count only
			// because the test data is ASCII, including the NUL in the second job.
			out.write(("\003" + data.length() + " dfA" + job + "client\n").getBytes());
			ack(in);
			out.write(data.getBytes());
			out.write(0);
			ack(in);
		}
	}

	@Test
	void receivesJobsHandsThemToTheTaskAndRefusesOtherAddresses(@TempDir Path dir) throws Exception {
		int port = freePort();
		LpdServer lpd = new LpdServer();
		lpd.setPort(port);
		lpd.setBindAddress("127.0.0.1");
		lpd.setTimeout(1);
		lpd.setIpAuthorized("10.1.*.*");
		lpd.setProcessClass("zenvizo.tools.HiddenCollect,prefix=got:");
		// The class spec is loaded through the server thread's context class loader; without this,
		// HiddenCollect would not be found.
		lpd.setContextClassLoader(hiddenTask(dir));
		lpd.setDaemon(true);
		lpd.start();
		try {
			// Waits up to 50 × 100 ms for the listener; each probe connects and closes without
			// sending a command.
			for (int i = 0; i < 50; i++) {
				try (Socket probe = new Socket("127.0.0.1", port)) {
					break;
				} catch (Exception e) {
					Thread.sleep(100);
				}
			}
			sendJob(port, "001", "first");
			// The embedded NUL checks that the data file contents pass through as bytes instead of
			// being cut at the first zero.
			sendJob(port, "002", "second\000binary");
			assertEquals("got:001|bob|first|127.0.0.1", received.poll(5, TimeUnit.SECONDS));
			assertEquals("got:002|bob|second\000binary|127.0.0.1", received.poll(5, TimeUnit.SECONDS));

			try (Socket other = new Socket()) {
				other.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.2"), 0));
				other.connect(new InetSocketAddress("127.0.0.1", port));
				other.getOutputStream().write("\002lp\n".getBytes());
				// A refused client gets its connection closed with no acknowledgement, so read
				// returns end of stream.
				assertEquals(-1, other.getInputStream().read());
			}
		} finally {
			// Stops the server even when an assertion fails, so its thread and port are released.
			lpd.stopServer();
		}
	}
}
