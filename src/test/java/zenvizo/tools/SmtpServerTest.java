/*
 * Runs SmtpServer instances on free loopback ports, configured through BeanProperties the way
 * ServerLauncher does it. The tests talk to them with SmtpClient, with JavaMail, or with raw
 * protocol lines. Each server spools accepted mails as smtp_* files in its own folder under the
 * shared temp base, and the tests read those files back. A PKCS12 keystore with a self-signed
 * certificate is created once in base for the STARTTLS cases. MssProxyTest reuses these static
 * helpers after pointing base at its own folder.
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
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zenvizo.util.BeanProperties;

class SmtpServerTest {
	@TempDir
	static File base;

	static void keytool(String... args) throws Exception {
		// Runs the keytool of the running JDK through java.home, so no PATH lookup is needed.
		List<String> cmd = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/keytool"));
		cmd.addAll(List.of(args));
		// A non-zero keytool exit status fails the test.
		assertEquals(0, new ProcessBuilder(cmd).redirectErrorStream(true).start().waitFor());
	}

	@BeforeAll
	static void keystore() throws Exception {
		// Alias smtp, RSA key, and changeit as both store and key password; the other tests export
		// or load the keystore by these same values.
		keytool("-genkeypair", "-alias", "smtp", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "30", "-storetype", "PKCS12", "-keystore",
				new File(base, "ks.p12").getPath(), "-storepass", "changeit", "-keypass", "changeit");
	}

	/** Starts a server configured as ServerLauncher does (bean properties) on a free port. */
	static SmtpServer start(String name, String... props) throws Exception {
		Properties p = new Properties();
		// Reserves a free port number and closes the socket before the server binds it.
		try (ServerSocket ss = new ServerSocket(0)) {
			p.setProperty("port", "" + ss.getLocalPort());
		}
		p.setProperty("bind-address", "127.0.0.1");
		p.setProperty("directory", new File(base, name).getPath());
		// Adds the X-Zenvizo trace headers, such as MAIL-FROM and RCPT-TO, to spooled mails;
		// several assertions search for them.
		p.setProperty("add-zenvizo-smtp-headers", "true");
		p.setProperty("pool-size", "2");
		// Extra arguments are name/value pairs applied after the defaults, so they can override
		// them.
		for (int i = 0; i < props.length; i += 2)
			p.setProperty(props[i], props[i + 1]);
		SmtpServer s = new SmtpServer();
		BeanProperties.setProperties(p, s, false);
		s.start();
		// Waits up to 5 s for the port to accept connections; the probe connects and closes
		// without any dialogue.
		for (int i = 0; i < 50; i++) {
			try (Socket so = new Socket("127.0.0.1", s.getPort())) {
				return s;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		// fail throws, so the return after it exists only to satisfy the compiler.
		fail("server " + name + " not started");
		return s;
	}

	static File[] spool(String name) {
		// Counts only spooled mails and ignores other files in the folder; a missing folder gives
		// an empty array.
		File[] f = new File(base, name).listFiles((d, n) -> n.startsWith("smtp_"));
		return f == null ? new File[0] : f;
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	/** Sends each line (a mail body ends with ".") and returns the last reply line of each. */
	static List<String> dialogue(SmtpServer s, String... lines) throws Exception {
		// Reads the greeting first. For each line it then reads replies until one whose fourth
		// character is not '-', which is the last line of a multi-line reply such as the 250-
		// lines of EHLO.
		List<String> replies = new ArrayList<String>();
		try (Socket so = new Socket("127.0.0.1", s.getPort())) {
			BufferedReader in = new BufferedReader(new InputStreamReader(so.getInputStream()));
			PrintWriter out = new PrintWriter(so.getOutputStream(), true);
			in.readLine();
			for (String l : lines) {
				// Writes CRLF explicitly, because SMTP requires it and println would use the
				// platform separator.
				out.print(l + "\r\n");
				out.flush();
				String r;
				do {
					r = in.readLine();
				} while (r != null && r.length() > 3 && r.charAt(3) == '-');
				// A null reply means the server closed the connection; it is recorded as null.
				replies.add(r);
			}
		}
		return replies;
	}

	static File mail(String subject) throws Exception {
		File f = File.createTempFile("mail", ".eml", base);
		// The body line starts with a dot, so the client must double it on the wire and the server
		// must strip it; a spool check then expects it back with a single dot.
		Files.writeString(f.toPath(), "Subject: " + subject + "\r\n\r\nhello\r\n.line with dot\r\n");
		return f;
	}

	@Test
	void receivesMailsWithAuthAndStartTls() throws Exception {
		// users lists the local mailboxes per domain: only alice and bob exist at example.org, so
		// carol is refused in the dialogue below.
		SmtpServer s = start("g1", "user", "alice", "password", "secret", "users", "example.org:alice,bob", "security", "1", "keystore",
				new File(base, "ks.p12").getPath(), "keystore-password", "changeit");
		SmtpClient c = new SmtpClient();
		c.setSmtpPort(s.getPort());
		c.setSmtpUser("alice");
		c.setSmtpPassword("secret");
		// A successful send returns the final DATA reply, whose text includes the spool file name.
		assertTrue(c.send(mail("first"), "alice@example.org", "bob@example.org").startsWith("250 OK smtp_"));

		Properties p = new Properties();
		p.setProperty("mail.smtp.host", "127.0.0.1");
		p.setProperty("mail.smtp.port", "" + s.getPort());
		p.setProperty("mail.smtp.auth", "true");
		// Forces AUTH LOGIN so that this mechanism is covered alongside the PLAIN exchange in the
		// dialogue below.
		p.setProperty("mail.smtp.auth.mechanisms", "LOGIN");
		p.setProperty("mail.smtp.starttls.enable", "true");
		p.setProperty("mail.smtp.starttls.required", "true");
		// Trusts any certificate, which the self-signed test certificate needs.
		p.setProperty("mail.smtp.ssl.trust", "*");
		MimeMessage m = new MimeMessage(Session.getInstance(p));
		m.setFrom(new InternetAddress("alice@example.org"));
		m.setRecipient(Message.RecipientType.TO, new InternetAddress("bob@example.org"));
		m.setSubject("second");
		m.setText("over TLS");
		Transport.send(m, "alice", "secret");

		// A failed AUTH leaves the session usable: MAIL FROM is still accepted, and an unknown
		// local recipient gets 550.
		assertEquals(List.of("250 OK", "535 Error: authentication failed", "250 OK", "550 User does not exist."),
				dialogue(s, "EHLO me", "AUTH PLAIN " + java.util.Base64.getEncoder().encodeToString("\0alice\0bad".getBytes()), "MAIL FROM:<alice@example.org>",
						"RCPT TO:<carol@example.org>"));
		File[] f = spool("g1");
		assertEquals(2, f.length);
		// The listing order is unspecified, so both files are joined before searching.
		String all = read(f[0]) + read(f[1]);
		assertTrue(all.contains("Subject: first") && all.contains("Subject: second") && all.contains("X-Zenvizo-MAIL-FROM: alice@example.org"));
		assertTrue(all.contains("\n.line with dot"));
		s.stopServer();
	}

	@Test
	void relaysSpooledMailToSecondServer() throws Exception {
		SmtpServer sink = start("g2-sink");
		// mta true makes this server forward received mail to the relay host and port instead of
		// keeping it.
		SmtpServer mta = start("g2-mta", "mta", "true", "relay-host", "127.0.0.1", "relay-port", "" + sink.getPort());
		SmtpClient c = new SmtpClient();
		c.setSmtpPort(mta.getPort());
		c.send(mail("relayed"), "a@x.org", "b@y.org");
		// Checked as soon as send returns, so the relay must already be complete when the client
		// gets its reply.
		assertEquals(0, spool("g2-mta").length, "sent mail leaves the MTA spool");
		File spooled = spool("g2-sink")[0];
		assertTrue(read(spooled).contains("Subject: relayed"));

		// SmtpClient's command line resends the spooled file as it stands, giving a second file in
		// the sink.
		SmtpClient.main(new String[] { "-h", "127.0.0.1", "-p", "" + sink.getPort(), spooled.getPath() });
		assertEquals(2, spool("g2-sink").length);
		mta.stopServer();
		sink.stopServer();
	}

	@Test
	void queuedMailsGoOutOverStartTlsTrustingTheFactorysTruststore() throws Exception {
		File trust = new File(base, "trust.p12");
		// Exports the server's certificate into its own truststore, so the client trusts it
		// through BaseSSLSocketFactory's configuration rather than through setTruststore.
		keytool("-exportcert", "-alias", "smtp", "-keystore", new File(base, "ks.p12").getPath(), "-storepass", "changeit", "-file", new File(base, "smtp.cer").getPath());
		keytool("-importcert", "-noprompt", "-alias", "smtp", "-file", new File(base, "smtp.cer").getPath(), "-keystore", trust.getPath(), "-storetype", "PKCS12",
				"-storepass", "changeit");
		new File(base, "conf").mkdirs();
		// Backslashes become slashes because Properties would read them as escape characters in a
		// Windows path.
		Files.writeString(new File(base, "conf/BaseSSLSocketFactory.properties").toPath(), "truststore=" + trust.getPath().replace('\\', '/') + "\ntruststorePassword=changeit\n");
		// The factory finds conf/BaseSSLSocketFactory.properties under zenvizo.base; the property
		// is cleared after the test.
		System.setProperty("zenvizo.base", base.getPath());
		SmtpServer s = start("tls-queue", "users", "example.org:bob", "security", "1", "keystore", new File(base, "ks.p12").getPath(), "keystore-password", "changeit");
		SmtpClient c = new SmtpClient();
		c.setSmtpHost("127.0.0.1");
		c.setSmtpPort(s.getPort());
		c.setSecurity(2);
		c.setSslSocketFactory("zenvizo.util.BaseSSLSocketFactory");
		File queue = new File(base, "queue");
		queue.mkdirs();
		c.setDirectory(queue);
		// Writes the mail into the queue folder; nothing is sent until the client thread is
		// started.
		c.queueMail(mail("queued"), "alice@example.org", "bob@example.org");
		c.setDaemon(true);
		c.start();
		// Polls up to 10 s for the queued mail to reach the server's spool.
		for (int i = 0; i < 100 && spool("tls-queue").length == 0; i++)
			Thread.sleep(100);
		c.stopServer();
		s.stopServer();
		System.clearProperty("zenvizo.base");
		assertEquals(1, spool("tls-queue").length);
	}

	@Test
	void jdbcUsersAliasesAndQuota() throws Exception {
		String url = "jdbc:h2:mem:smtp;DB_CLOSE_DELAY=-1";
		// The inserts run after the server has started, so the server creates SMTP_USERS and
		// SMTP_ALIASES in the shared in-memory database.
		SmtpServer s = start("jdbc", "jdbc-url", url, "jdbc-driven", "true");
		try (Connection c = DriverManager.getConnection(url, "", ""); Statement st = c.createStatement()) {
			st.executeUpdate("insert into SMTP_USERS (EMAIL, USER_NAME, PASSWD) values ('alice@x.org', 'alice', 'pw')");
			st.executeUpdate("insert into SMTP_USERS (EMAIL, USER_NAME, PASSWD, QUOTA) values ('bob@x.org', 'bob', 'pw', 10)");
			st.executeUpdate("insert into SMTP_ALIASES (ALIAS, EMAILS) values ('team@x.org', 'alice@x.org')");
		}
		String plain = "AUTH PLAIN " + java.util.Base64.getEncoder().encodeToString("\0alice\0pw".getBytes());
		assertEquals(List.of("250 OK", "235 2.7.0 Accepted", "250 OK", "550 User does not exist.", "250 OK", "354 Start mail input; end with <CRLF>.<CRLF>"),
				dialogue(s, "EHLO me", plain, "MAIL FROM:<alice@x.org>", "RCPT TO:<nobody@x.org>", "RCPT TO:<team@x.org>", "DATA", "Subject: alias\r\n\r\n.").subList(0, 6));
		// The spooled mail records the expanded recipient, not the alias.
		assertTrue(read(spool("jdbc")[0]).contains("X-Zenvizo-RCPT-TO: alice@x.org\n"));

		// Same database without jdbc-driven: the first mail to bob is stored, and the next RCPT
		// for bob is refused against his QUOTA of 10.
		SmtpServer q = start("quota", "jdbc-url", url);
		List<String> r = dialogue(q, "EHLO me", "MAIL FROM:<a@y.org>", "RCPT TO:<bob@x.org>", "DATA", "Subject: big enough\r\n\r\nbody\r\n.", "MAIL FROM:<a@y.org>",
				"RCPT TO:<bob@x.org>");
		assertTrue(r.get(4).startsWith("250 OK smtp_"));
		assertEquals("550 Mailbox quota exceeded", r.get(6));

		// With grey-list-delay 1, a first attempt from a sender for a recipient gets 451, and the
		// same attempt made after the delay gets 250.
		SmtpServer g = start("grey", "jdbc-url", url, "jdbc-driven", "true", "grey-list-delay", "1");
		assertEquals("451 : Please try again later (in few seconds)", dialogue(g, "EHLO me", "MAIL FROM:<a@y.org>", "RCPT TO:<alice@x.org>").get(2));
		// Just over one second, past the grey-list delay.
		Thread.sleep(1100);
		assertEquals("250 OK", dialogue(g, "EHLO me", "MAIL FROM:<a@y.org>", "RCPT TO:<alice@x.org>").get(2));
		s.stopServer();
		q.stopServer();
		g.stopServer();
	}

	@Test
	void sessionErrorPathsGetOneReplyEach() throws Exception {
		// x.org:* accepts any local part at x.org; max-size and max-rcpt-to cap the message size
		// and the number of recipients; handle-vrfy check makes VRFY look the user up.
		SmtpServer s = start("errors", "users", "x.org:*", "max-size", "100", "max-rcpt-to", "1", "handle-vrfy", "check");
		// Each failing step must produce exactly one reply, or every later reply would be shifted
		// against the expected list. The lone * cancels the AUTH PLAIN prompt, and !!! is not
		// valid Base64.
		List<String> r = dialogue(s, "EHLO me", "AUTH PLAIN", "*", "NOOP", "AUTH LOGIN !!!", "NOOP", "VRFY nobody", "NOOP", "MAIL FROM:<a@x.org>", "RCPT TO:<a@x.org>",
				"RCPT TO:<b@x.org>", "DATA", "Subject: small\r\n\r\nbody\r\n.", "MAIL FROM:<a@x.org>", "RCPT TO:<a@x.org>", "DATA",
				"Subject: big\r\n\r\n" + "x".repeat(200) + "\r\nQUIT\r\n.", "NOOP");
		assertEquals(List.of("250 OK", "334", "501 Authentication cancelled", "250 OK", "501 Error: malformed authentication response", "250 OK",
				"550 No such user nobody", "250 OK", "250 OK", "250 OK", "550 Multiple recipient address denied"), r.subList(0, 11));
		// The oversized body contains a QUIT line that is only data, not a command; the session
		// goes on and the final NOOP still gets 250.
		assertTrue(r.get(16).startsWith("552 Message size ("));
		assertEquals("250 OK", r.get(17));
		File[] f = spool("errors");
		// Only the small mail is spooled: its second recipient was refused and the oversized mail
		// was dropped.
		assertEquals(1, f.length);
		assertTrue(read(f[0]).contains("X-Zenvizo-RCPT-TO: a@x.org\n"));
		s.stopServer();
	}

	@Test
	void ldapUsersAndRecipients() throws Exception {
		// An in-memory LDAP directory on an ephemeral loopback port, holding one person entry with
		// mail and userPassword.
		com.unboundid.ldap.listener.InMemoryDirectoryServerConfig cfg = new com.unboundid.ldap.listener.InMemoryDirectoryServerConfig("dc=x,dc=org");
		cfg.setListenerConfigs(com.unboundid.ldap.listener.InMemoryListenerConfig.createLDAPConfig("ldap", java.net.InetAddress.getByName("127.0.0.1"), 0, null));
		com.unboundid.ldap.listener.InMemoryDirectoryServer ldap = new com.unboundid.ldap.listener.InMemoryDirectoryServer(cfg);
		ldap.add("dn: dc=x,dc=org", "objectClass: top", "objectClass: domain", "dc: x");
		ldap.add("dn: uid=alice,dc=x,dc=org", "objectClass: inetOrgPerson", "uid: alice", "cn: Alice", "sn: A", "mail: alice@x.org", "userPassword: pw");
		ldap.startListening();
		SmtpServer s = start("ldap", "ldap-url", "ldap://127.0.0.1:" + ldap.getListenPort(), "ldap-base-dn", "dc=x,dc=org", "handle-vrfy", "check");
		java.util.Base64.Encoder b64 = java.util.Base64.getEncoder();
		// A bind with the wrong password fails and the right one succeeds. VRFY answers with the
		// entry's cn and mail, and recipients are checked against the directory.
		assertEquals(List.of("250 OK", "535 Error: authentication failed", "235 2.7.0 Accepted", "250 Alice <alice@x.org>", "250 OK", "550 User does not exist.", "250 OK"),
				dialogue(s, "EHLO me", "AUTH PLAIN " + b64.encodeToString("\0alice\0bad".getBytes()), "AUTH PLAIN " + b64.encodeToString("\0alice\0pw".getBytes()),
						"VRFY alice", "MAIL FROM:<b@y.org>", "RCPT TO:<nobody@x.org>", "RCPT TO:<alice@x.org>"));
		s.stopServer();
		ldap.shutDown(true);
	}

	@Test
	void dropsMailCutOffInData() throws Exception {
		SmtpServer s = start("cut");
		// Sends DATA and half a body in one write without the closing dot; the socket closes when
		// dialogue returns.
		dialogue(s, "EHLO me", "MAIL FROM:<a@x.org>", "RCPT TO:<b@y.org>", "DATA\r\nSubject: cut\r\n\r\nfirst half");
		// Gives the server time to notice the closed connection; a cut-off mail must not be
		// spooled.
		Thread.sleep(1000);
		assertEquals(0, spool("cut").length);
		s.stopServer();
	}

	@Test
	void sendGoesOverStartTls() throws Exception {
		SmtpServer s = start("tls-send", "user", "alice", "password", "secret", "users", "example.org:bob", "security", "2", "keystore",
				new File(base, "ks.p12").getPath(), "keystore-password", "changeit");
		SmtpClient c = new SmtpClient();
		c.setSmtpPort(s.getPort());
		c.setSmtpUser("alice");
		c.setSmtpPassword("secret");
		c.setSecurity(2);
		// The client uses the server's own keystore as its truststore, because that store holds
		// the self-signed certificate.
		c.setTruststore(new File(base, "ks.p12").getPath());
		c.setTruststorePassword("changeit");
		assertTrue(c.send(mail("tls"), "alice@example.org", "bob@example.org").startsWith("250 OK smtp_"));
		s.stopServer();
	}
}
