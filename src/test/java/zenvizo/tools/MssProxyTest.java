package zenvizo.tools;

import static org.junit.jupiter.api.Assertions.*;
import static zenvizo.tools.SmtpServerTest.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/** MSS whitelist, the mss-proxy and check-account options, and the MTA survey, with a local account server. */
class MssProxyTest {
	static HttpServer http;

	@BeforeAll
	static void setUp() throws Exception {
		// Assigns SmtpServerTest's static base, so the imported helpers create their folders and
		// keystore under this directory.
		base = Files.createTempDirectory("mss").toFile();
		File conf = new File(base, "conf");
		conf.mkdirs();
		System.setProperty("zenvizo.base", base.getPath());
		// The second domain name is wrapped in a space and a newline, checking that names are
		// trimmed when the whitelist is read.
		Files.writeString(new File(conf, "listeblanchemssante.xml").toPath(),
				"<root><ListeDomaines><Domaine><Nom>mssante.fr</Nom></Domaine><Domaine><Nom> hopital.mssante.fr\n</Nom></Domaine></ListeDomaines></root>");
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/checkaccount/", ex -> {
			String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
			// The account counts as known only when the JSON body contains the quoted address and
			// credentials were sent; otherwise the answer is 404 with exists false.
			boolean known = body.contains("\"known@mss.fr\"") && ex.getRequestHeaders().getFirst("Authorization") != null;
			byte[] b = ("{\"info\":{\"exists\":" + known + "}}").getBytes("UTF-8");
			ex.sendResponseHeaders(known ? 200 : 404, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		http.start();
	}

	@AfterAll
	static void tearDown() {
		http.stop(0);
	}

	@Test
	void whitelistAcceptsMssDomainsOnly() throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bos, true));
		try {
			MssanteEmailAccepter.main(new String[] { "dr@hopital.mssante.fr" });
			MssanteEmailAccepter.main(new String[] { "x@gmail.com" });
		} finally {
			System.setOut(old);
		}
		// main prints "email=<address> : <code>": 1 for a whitelisted subdomain, 3 for an outside
		// domain. Carriage returns are removed so the check holds with any line separator.
		assertEquals("email=dr@hopital.mssante.fr : 1\nemail=x@gmail.com : 3\n", bos.toString().replace("\r", ""));
		MssanteEmailAccepter apicrypt = new MssanteEmailAccepter();
		// With this type the rule flips: MSS addresses are refused with their own code and
		// addresses in the apicrypt.org domain are accepted.
		apicrypt.setType("apicrypt");
		assertEquals(SmtpConnection.ADDR_NO_APICRYPT_REFUSED, apicrypt.acceptRcpt("a@mssante.fr"));
		assertEquals(SmtpConnection.ADDR_ACCEPTED, apicrypt.acceptRcpt("a@medecin.apicrypt.org"));
	}

	@Test
	void checkAccountPlugin() {
		HttpAccountPlugin p = new HttpAccountPlugin();
		p.setHost("localhost:" + http.getAddress().getPort());
		p.setUser("mssante");
		p.setPassword("pw");
		// The display-name form is reduced to the bare address before the query, since the server
		// matches only the quoted address.
		assertTrue(p.exists("Known <known@mss.fr>"));
		assertTrue(p.getInfo().get("exists").asBoolean());
		assertFalse(p.exists("other@mss.fr"));
		// getCode keeps the HTTP status of the last query.
		assertEquals(404, p.getCode());
	}

	@Test
	void checkAccountOverTls() throws Exception {
		// Creates ks.p12 with a self-signed certificate under base; it is called here because the
		// @BeforeAll of SmtpServerTest does not run for this class.
		keystore();
		java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
		ks.load(new java.io.FileInputStream(new File(base, "ks.p12")), "changeit".toCharArray());
		javax.net.ssl.KeyManagerFactory kmf = javax.net.ssl.KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, "changeit".toCharArray());
		javax.net.ssl.SSLContext ctx = javax.net.ssl.SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		com.sun.net.httpserver.HttpsServer https = com.sun.net.httpserver.HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new com.sun.net.httpserver.HttpsConfigurator(ctx));
		https.createContext("/checkaccount/", ex -> {
			// Status 200 with length -1 sends no body, so here exists depends on the status alone.
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		https.start();
		HttpAccountPlugin p = new HttpAccountPlugin();
		p.setHost("127.0.0.1:" + https.getAddress().getPort());
		assertFalse(p.exists("known@mss.fr"), "self-signed certificate refused");
		// The plain call fails on the self-signed certificate; after setAac(true) the same call
		// succeeds.
		p.setAac(true);
		assertTrue(p.exists("known@mss.fr"));
		https.stop(0);
	}

	@Test
	void mssProxyRelaysKnownSendersAndNotifiesTheOthers() throws Exception {
		// A named in-memory H2 database; DB_CLOSE_DELAY=-1 keeps it alive between connections, so
		// the count below sees the rows written by the proxy.
		System.setProperty("jdbc/work.url", "jdbc:h2:mem:survey;DB_CLOSE_DELAY=-1");
		// Written once with an empty smtpPort, then rewritten below when the sink's port is known;
		// notices go out through this mail provider.
		Files.writeString(new File(base, "conf/options.properties").toPath(), "otp.mail.provider=zenvizo.tools.SmtpClient,smtpHost=127.0.0.1,smtpPort=");
		SmtpServer sink = start("mss-sink");
		Files.writeString(new File(base, "conf/options.properties").toPath(),
				"otp.mail.provider=zenvizo.tools.SmtpClient,smtpHost=127.0.0.1,smtpPort=" + sink.getPort());
		String port = "" + sink.getPort();
		// The proxy relays to the sink on both the primary and the secondary relay. It checks each
		// sender with HttpAccountPlugin against the local server, and runs MtaSurveyProcessor with
		// maxSend=1 and an alert address.
		SmtpServer proxy = start("mss-proxy", "mta", "true", "relay-host", "127.0.0.1", "relay-port", port, "secondary-relay-host", "127.0.0.1",
				"secondary-relay-port", port, "postmaster-from", "postmaster@proxy.org", "server-options",
				"mss-proxy=true,check-account=zenvizo.tools.HttpAccountPlugin;host='localhost:" + http.getAddress().getPort() + "';user=mssante",
				"delivery-processor", "zenvizo.tools.MtaSurveyProcessor,maxSend=1,delay=1s,email=admin@example.org");
		SmtpClient c = new SmtpClient();
		c.setSmtpPort(proxy.getPort());
		c.send(mail("one"), "known@mss.fr", "dr@mssante.fr");
		c.send(mail("two"), "known@mss.fr", "dr@mssante.fr");
		c.send(mail("refused"), "other@mss.fr", "dr@mssante.fr");
		// One MSS recipient and one outside recipient in the same mail; the proxy refuses the mix
		// and sends a notice naming both.
		c.send(mail("mixed"), "known@mss.fr", "dr@mssante.fr,x@gmail.com");

		try (Connection db = DriverManager.getConnection("jdbc:h2:mem:survey;DB_CLOSE_DELAY=-1"); ResultSet rs = db.createStatement().executeQuery("select count(*) from ENVOIS_NOTIFICATIONS")) {
			rs.next();
			// Two rows are already recorded in ENVOIS_NOTIFICATIONS by the time the last send
			// returns.
			assertEquals(2, rs.getInt(1));
		}
		// Gives the relay and the delayed survey alert time to reach the sink before its spool is
		// read.
		Thread.sleep(12000);
		StringBuilder all = new StringBuilder();
		for (File f : spool("mss-sink"))
			all.append(read(f));
		assertEquals(5, spool("mss-sink").length);
		// The sink holds the notice for the unknown sender, marked with its RCPT-TO trace header,
		// plus the mixed-recipient refusal and the heavy-use alert.
		assertTrue(all.toString().contains("X-Zenvizo-RCPT-TO: other@mss.fr"));
		assertTrue(all.toString().contains("le compte exp\u00e9diteur 'other@mss.fr' n'est pas d\u00e9fini"));
		assertTrue(all.toString().contains("Envoi interdit vers des destinataires MSSante (dr@mssante.fr) et non-MSSante (x@gmail.com)"));
		assertTrue(all.toString().contains("Subject: Alerte : utilisation massive du MTA"));
		proxy.stopServer();
		sink.stopServer();
	}
}
