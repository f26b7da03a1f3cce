package zenvizo.hub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.ftpserver.FtpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * Chaque agent int&#233;gr&#233; fait passer deux fichiers de bout en bout par son serveur local.
 */
class AgentsTest {
	@TempDir
	File base;

	private <T extends AbstractAgent> T run(T agent, String... keys) {
		Properties p = new Properties();
		p.put("dirname", new File(base, "dir").getPath());
		p.put("once", "true");
		p.put("stableDelay", "0s");
		for (int i = 0; i < keys.length; i += 2) p.put(keys[i], keys[i + 1]);
		agent.setName(agent.getSenderName());
		agent.setProperties(p);
		agent.configure();
		agent.initialize();
		agent.run();
		return agent;
	}

	private void twoFiles() throws Exception {
		HubServers.write(new File(base, "dir"), "one.txt", "ONE");
		HubServers.write(new File(base, "dir"), "two.txt", "TWO");
	}

	private HttpServer http(List<String> posted, ArrayDeque<String> toServe) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			byte[] body = ex.getRequestBody().readAllBytes();
			String answer = "";
			int code = 200;
			if ("POST".equals(ex.getRequestMethod())) {
				String name = ex.getRequestHeaders().getFirst("Content-Disposition");
				posted.add((name != null ? name.replaceAll(".*filename=\"(.*)\"", "$1") + ":" : "") + new String(body));
				answer = "ACK";
			}
			else if (toServe.isEmpty()) code = 204;
			else ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + toServe.peek() + "\"");
			byte[] out = (code == 204 ? "" : answer.isEmpty() ? toServe.poll().toUpperCase() : answer).getBytes();
			ex.sendResponseHeaders(code, code == 204 ? -1 : out.length);
			if (code != 204) ex.getResponseBody().write(out);
			ex.close();
		});
		server.start();
		return server;
	}

	@Test
	void httpSenderPostsEachFile() throws Exception {
		List<String> posted = Collections.synchronizedList(new ArrayList<String>());
		HttpServer server = http(posted, new ArrayDeque<String>());
		try {
			twoFiles();
			run(new HttpSender(), "url", "http://127.0.0.1:" + server.getAddress().getPort() + "/in");
			Collections.sort(posted);
			assertEquals(List.of("one.txt:ONE", "two.txt:TWO"), posted);
			assertEquals(0, new File(base, "dir").list().length);
		}
		finally {
			server.stop(0);
		}
	}

	@Test
	void httpReceiverGetsFilesUntilNoneIsLeft() throws Exception {
		HttpServer server = http(new ArrayList<String>(), new ArrayDeque<String>(List.of("one.txt", "two.txt")));
		try {
			run(new HttpReceiver(), "url", "http://127.0.0.1:" + server.getAddress().getPort() + "/out");
			assertEquals("ONE.TXT", Files.readString(new File(base, "dir/one.txt").toPath()));
			assertEquals("TWO.TXT", Files.readString(new File(base, "dir/two.txt").toPath()));
			assertEquals(2, new File(base, "dir").list().length);
		}
		finally {
			server.stop(0);
		}
	}

	@Test
	void ftpReceiverGetsAndRemovesRemoteFiles() throws Exception {
		int port = HubServers.freePort();
		File home = new File(base, "ftp");
		HubServers.write(home, "one.txt", "ONE");
		HubServers.write(home, "two.txt", "TWO");
		FtpServer ftp = HubServers.ftp(home, port);
		try {
			run(new FtpReceiver(), "port", "" + port, "user", "test", "password", "test");
			assertEquals("ONE", Files.readString(new File(base, "dir/one.txt").toPath()));
			assertEquals("TWO", Files.readString(new File(base, "dir/two.txt").toPath()));
			assertEquals(0, home.list().length);
		}
		finally {
			ftp.stop();
		}
	}

	@Test
	void tcpSenderDeliversEachFileToTheMllpAgent() throws Exception {
		List<String> posted = Collections.synchronizedList(new ArrayList<String>());
		HttpServer server = http(posted, new ArrayDeque<String>());
		int port = HubServers.freePort();
		Mllp2Http mllp = mllp(server, port);
		try {
			HubServers.write(new File(base, "dir"), "one.hl7", "\u000bMSH|1\u001c\r");
			HubServers.write(new File(base, "dir"), "two.hl7", "\u000bMSH|2\u001c\r");
			connect(port).close();
			TcpSender sender = run(new TcpSender(), "port", "" + port);
			Collections.sort(posted);
			assertEquals(List.of("MSH|1", "MSH|2"), posted);
			assertFalse(sender.isInError());
			Thread.sleep(200);
			assertFalse(mllp.isInError());
		}
		finally {
			server.stop(0);
		}
	}

	private static Mllp2Http mllp(HttpServer server, int port) {
		Mllp2Http agent = new Mllp2Http();
		Properties p = new Properties();
		p.put("port", "" + port);
		p.put("bindAddress", "127.0.0.1");
		p.put("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/hl7");
		agent.setName("mllp");
		agent.setDaemon(true);
		agent.setProperties(p);
		agent.start();
		return agent;
	}

	@Test
	void mllpFramesArePostedAndAcknowledged() throws Exception {
		List<String> posted = Collections.synchronizedList(new ArrayList<String>());
		HttpServer server = http(posted, new ArrayDeque<String>());
		int port = HubServers.freePort();
		Mllp2Http agent = mllp(server, port);
		try (Socket s = connect(port)) {
			OutputStream out = s.getOutputStream();
			InputStream in = s.getInputStream();
			for (String msg : new String[] { "MSH|1", "MSH|2" }) {
				out.write(("\u000b" + msg + "\u001c\r").getBytes());
				out.flush();
				assertEquals("\u000bACK\u001c\r", readAck(in));
			}
			assertEquals(List.of("MSH|1", "MSH|2"), posted);
		}
		finally {
			server.stop(0);
		}
		assertFalse(agent.isInError());
	}

	private static Socket connect(int port) throws Exception {
		for (int i = 0;; i++) {
			try {
				return new Socket("127.0.0.1", port);
			}
			catch(java.net.ConnectException e) {
				if (i > 50) throw e;
				Thread.sleep(100);
			}
		}
	}

	private static String readAck(InputStream in) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1) {
			b.write(c);
			if (c == '\r') break;
		}
		return b.toString();
	}

	@Test
	void smbSenderAndReceiverMoveTwoFilesThroughAShare() throws Exception {
		org.junit.jupiter.api.Assumptions.assumeTrue(zenvizo.util.Smbd.available(), "no samba");
		int port = HubServers.freePort();
		Process smbd = zenvizo.util.Smbd.start(new File(base, "smb").toPath(), port);
		try {
			String url = "smb://127.0.0.1:" + port + "/share/";
			twoFiles();
			run(new SmbSender(), "url", url, "user", "root", "password", "secret");
			assertEquals(0, new File(base, "dir").list().length);
			assertEquals("TWO", Files.readString(new File(base, "smb/share/two.txt").toPath()));
			run(new SmbReceiver(), "url", url, "user", "root", "password", "secret");
			assertEquals("ONE", Files.readString(new File(base, "dir/one.txt").toPath()));
			assertEquals("TWO", Files.readString(new File(base, "dir/two.txt").toPath()));
			assertEquals(0, new File(base, "smb/share").list().length);
		}
		finally {
			zenvizo.util.Smbd.stop(smbd);
		}
	}

	@Test
	void senderKeepsFilesAndReportsWhenItsServerIsDown() throws Exception {
		twoFiles();
		FtpSender agent = run(new FtpSender(), "port", "" + HubServers.freePort());
		assertTrue(agent.isInError());
		assertTrue(agent.getTimeError() > 0);
		assertEquals(2, new File(base, "dir").list().length);
	}
}
