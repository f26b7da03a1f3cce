/*
 * Runs PortTester.testPort against real servers started once on 127.0.0.1. These are FTP and
 * explicit FTPS on two listeners of one FtpServer, SFTP through SSHD, POP3, IMAP and SMTP through
 * GreenMail, LDAP through UnboundID, and in-memory H2. Each test feeds testPort a text whose first
 * lines give test-type and test-class, followed by XML or properties. ok or err then checks that
 * the report starts with OK or ERR and contains the expected trace fragments. FTP and SFTP share
 * one home directory holding a.txt and b.txt, hence the expected 2 file(s).
 */
package zenvizo.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Collections;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * testPort contre des serveurs sur 127.0.0.1 : Apache FtpServer (FTP, FTPS), Apache MINA SSHD (SFTP),
 * GreenMail (POP3, IMAP, SMTP), UnboundID (LDAP), H2 (JDBC).
 */
class PortTesterTest {
	@TempDir
	static Path dir;
	static FtpServer ftpServer;
	/**
	 * closedPort comes from freePort but nothing listens on it, so connecting to it gives
	 * Connection refused.
	 */
	static int ftpPort, ftpsPort, closedPort;
	static SshServer sshd;
	static GreenMail mail;
	static InMemoryDirectoryServer ldap;
	static Connection h2;

	@BeforeAll
	static void start() throws Exception {
		File home = dir.resolve("home").toFile();
		home.mkdirs();
		Files.writeString(new File(home, "a.txt").toPath(), "a");
		Files.writeString(new File(home, "b.txt").toPath(), "b");
		ftpPort = freePort();
		ftpsPort = freePort();
		closedPort = freePort();
		// A fresh PKCS12 key pair for the FTPS listener comes from the JDK's keytool. A nonzero
		// exit fails the class setup.
		File ks = dir.resolve("ftpd.p12").toFile();
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "ftpd",
				"-dname", "CN=127.0.0.1", "-keystore", ks.getPath(), "-storepass", "secret", "-keypass", "secret", "-storetype", "PKCS12").inheritIO().start();
		assertTrue(p.waitFor() == 0);
		FtpServerFactory sf = new FtpServerFactory();
		ListenerFactory lf = new ListenerFactory();
		lf.setServerAddress("127.0.0.1");
		lf.setPort(ftpPort);
		// The plain listener is created before the same factory's port and SSL settings change, so
		// only the second listener, on ftpsPort, uses TLS.
		sf.addListener("default", lf.createListener());
		SslConfigurationFactory ssl = new SslConfigurationFactory();
		ssl.setKeystoreFile(ks);
		ssl.setKeystorePassword("secret");
		ssl.setKeystoreType("PKCS12");
		lf.setPort(ftpsPort);
		lf.setSslConfiguration(ssl.createSslConfiguration());
		// Implicit SSL off makes the second listener explicit FTPS, where the client upgrades the
		// session. This matches the AUTH TLS and PROT P that gatewayFtps expects.
		lf.setImplicitSsl(false);
		sf.addListener("ftps", lf.createListener());
		BaseUser u = new BaseUser();
		u.setName("test");
		u.setPassword("secret");
		u.setHomeDirectory(home.getPath());
		u.setAuthorities(List.<Authority>of(new WritePermission()));
		sf.getUserManager().save(u);
		ftpServer = sf.createServer();
		ftpServer.start();

		sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		// Port 0 lets the system choose; tests read it back with getPort after start.
		sshd.setPort(0);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(dir.resolve("host.ser")));
		// Only test/secret is accepted. VirtualFileSystemFactory roots SFTP sessions in the same
		// home directory that FTP serves.
		sshd.setPasswordAuthenticator((user, pass, s) -> "test".equals(user) && "secret".equals(pass));
		sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(home.toPath()));
		sshd.start();

		// dynamicPort swaps the fixed test ports for free ones, read back through getPop3, getImap
		// and getSmtp.
		mail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_POP3_IMAP));
		mail.start();
		mail.setUser("test@example.com", "test", "secret");
		// One message is delivered before any test, so POP3 and IMAP report 1 message(s) in INBOX.
		GreenMailUtil.sendTextEmail("test@example.com", "x@example.com", "hello", "body", mail.getSmtp().getServerSetup());

		InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		// cn=admin with secret is an extra bind identity, the one the LDAP test binds as.
		cfg.addAdditionalBindCredentials("cn=admin", "secret");
		cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("default", InetAddress.getByName("127.0.0.1"), 0, null));
		ldap = new InMemoryDirectoryServer(cfg);
		ldap.startListening();

		// Holding this connection keeps the porttester in-memory database alive for the JDBC test.
		// Creating it with sa/secret sets the credentials that test logs in with.
		h2 = DriverManager.getConnection("jdbc:h2:mem:porttester", "sa", "secret");
	}

	@AfterAll
	static void stop() throws Exception {
		ftpServer.stop();
		sshd.stop();
		mail.stop();
		ldap.shutDown(true);
		h2.close();
	}

	/**
	 * Binds a server socket on port 0 to learn a free port, then closes it, so a server started
	 * afterwards can bind that port.
	 */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * Each call uses a new PortTester, so tests share no tester state.
	 */
	static String test(String text) {
		return new PortTester().testPort(text);
	}

	static void ok(String res, String... expected) {
		// The whole report is the assertion message, so a failure shows every trace line.
		assertTrue(res.startsWith("OK "), res);
		for (String e : expected)
			assertTrue(res.contains(e), res);
	}

	static void err(String res, String... expected) {
		assertTrue(res.startsWith("ERR "), res);
		for (String e : expected)
			assertTrue(res.contains(e), res);
	}

	/**
	 * Mirrors the SMB gateway text: read-from is the FTP endpoint and write-to is a queue.
	 * security, such as ftpes, is added only when given.
	 */
	static String ftpGateway(int port, String security, String password) {
		return "test-type=gateway\ntest-class=\n<gateway-definition><!--JavaClass zenvizo.jms.gw.GatewayDefinition-->\n"
				+ "<read-from><!--JavaClass zenvizo.jms.gw.FtpEndpointDefinition--><host>127.0.0.1</host><port>" + port + "</port>"
				+ "<user>test</user><password>" + password + "</password>" + (security == null ? "" : "<security>" + security + "</security>") + "</read-from>\n"
				+ "<write-to><!--JavaClass zenvizo.jms.gw.QueueEndpointDefinition--><queue-name>in</queue-name></write-to>\n</gateway-definition>";
	}

	@Test
	void gatewayFtp() {
		// 230 is the FTP reply to a successful login and 530 the refusal, so the trace tells the
		// two outcomes apart.
		ok(test(ftpGateway(ftpPort, null, "secret")), "230", "2 file(s) in directory");
		// passerelle sortante : la file est lue, le FTP est le point d'écriture
		ok(test(ftpGateway(ftpPort, null, "secret").replace("read-from", "@@").replace("write-to", "read-from").replace("@@", "write-to")), "230");
		err(test(ftpGateway(ftpPort, null, "bad")), "530");
		err(test(ftpGateway(closedPort, null, "secret")), "Connection refused");
	}

	@Test
	void longTraceIsTruncated() throws Exception {
		// 500 files with long names make the listing trace far longer than the limit, so testPort
		// must cut it. The report then ends with the truncation notice and stays under 10100
		// characters: 10000 bytes of trace plus the OK prefix and notice.
		File many = dir.resolve("home").resolve("many").toFile();
		many.mkdirs();
		for (int i = 0; i < 500; i++)
			new File(many, "file-with-a-long-name-" + i + ".txt").createNewFile();
		// A directory element inserted before user points the gateway at the many subdirectory.
		String res = test(ftpGateway(ftpPort, null, "secret").replace("<user>", "<directory>many</directory><user>"));
		assertTrue(res.startsWith("OK ") && res.endsWith("\n(traces truncated to 10000 bytes)...") && res.length() < 10100, res);
	}

	@Test
	void gatewayFtps() {
		ok(test(ftpGateway(ftpsPort, "ftpes", "secret")), "AUTH TLS", "PROT P", "2 file(s) in directory");
		err(test(ftpGateway(ftpsPort, "ftpes", "bad")), "530");
	}

	@Test
	void ftpSync() throws Exception {
		String props = "test-type=properties\ntest-class=zenvizo.tools.Ftp\ntype=ftp-sync\nhost=127.0.0.1\nport=" + ftpPort + "\nuser=test\n";
		ok(test(props + "password=secret\n"), "Trying to connect to ftp://test@127.0.0.1", "2 file(s) in directory");
		err(test(props + "password=bad\n"), "530");
		// A ciphered password is also accepted in the properties form and deciphered before login,
		// giving the 230 reply.
		ok(test(props + "password=" + Cipher.crypt("WL", "WLsecret") + "\n"), "230");
	}

	@Test
	void sftpSync() {
		// security=sftp switches the ftp-sync type to the SFTP client, aimed at the SSHD port.
		String props = "test-type=properties\ntest-class=zenvizo.tools.Sftp\ntype=ftp-sync\nsecurity=sftp\nhost=127.0.0.1\nport=" + sshd.getPort() + "\nuser=test\n";
		ok(test(props + "password=secret\n"), "Authentication succeeded", "2 file(s) in directory");
		err(test(props + "password=bad\n"), "Trying to connect to sftp://test@127.0.0.1");
	}

	@Test
	void vfsSync() {
		String props = "test-type=properties\ntest-class=zenvizo.port.vfs.VfsClient\ntype=vfs-sync\nurl=sftp://127.0.0.1:" + sshd.getPort() + "/\nuser=test\n";
		// The VFS client reports OK followed by the entry count, here the two files.
		ok(test(props + "password=secret\n"), "OK 2");
		// Only the ERR prefix is checked for a VFS login failure.
		err(test(props + "password=bad\n"));
	}

	/**
	 * The mail-account XML is used either inside a gateway, without its outer tags, or directly
	 * after the mail header lines.
	 */
	static String mailAccount(String proto, int port, String password) {
		return "<mail-account><!--JavaClass zenvizo.util.MailAccount--><proto>" + proto + "</proto><host>127.0.0.1</host><port>" + port
				+ "</port><user>test</user><password>" + password + "</password></mail-account>";
	}

	@Test
	void gatewayPop3() {
		String gw = "test-type=gateway\ntest-class=\n<gateway-definition><!--JavaClass zenvizo.jms.gw.GatewayDefinition-->\n"
				+ "<read-from><!--JavaClass zenvizo.jms.gw.MailEndpointDefinition--><mail-account>%s</mail-account></read-from>\n"
				+ "<write-to><!--JavaClass zenvizo.jms.gw.QueueEndpointDefinition--><queue-name>in</queue-name></write-to>\n</gateway-definition>";
		// The gateway template already wraps the account in mail-account, so the helper's outer
		// tags are stripped before formatting.
		String account = mailAccount("pop3", mail.getPop3().getPort(), "secret").replaceAll("</?mail-account>", "");
		ok(test(String.format(gw, account)), "+OK", "1 message(s) in INBOX");
		err(test(String.format(gw, account.replace("secret", "bad"))), "AuthenticationFailedException");
	}

	@Test
	void mailImap() {
		ok(test("test-type=mail\ntest-class=\n" + mailAccount("imap", mail.getImap().getPort(), "secret")), "LOGIN", "1 message(s) in INBOX");
		err(test("test-type=mail\ntest-class=\n" + mailAccount("imap", closedPort, "secret")), "Connection refused");
	}

	@Test
	void smtp() {
		String xml = "test-type=smtp\ntest-class=\n<smtp-client><!--JavaClass zenvizo.tools.SmtpClient--><smtp-host>127.0.0.1</smtp-host>"
				+ "<smtp-port>%d</smtp-port><debug>true</debug></smtp-client>";
		// With debug on, the SMTP check traces a test envelope with fixed sender and recipient and
		// ends it with RSET.
		ok(test(String.format(xml, mail.getSmtp().getPort())), "MAIL FROM:<test@mail.example>", "RCPT TO:<noreply@mail.example>", "RSET");
		err(test(String.format(xml, closedPort)), "Connection refused");
	}

	@Test
	void smtpProperties() {
		// The port comes last so each call can append the live or the closed SMTP port, followed
		// by further options if needed.
		String props = "test-type=properties\ntest-class=zenvizo.port.smtp.SyncMailSender\ntype=smtp\nhost=127.0.0.1\nuser=test\npassword=secret\nport=";
		ok(test(props + mail.getSmtp().getPort()), "AUTH LOGIN succeeded", "RCPT TO:<noreply@mail.example>");
		err(test(props + closedPort), "Connection refused");
		// MSSanté : certificat client exigé, refusé avant toute connexion sans keystore
		err(test(props + mail.getSmtp().getPort() + "\nsecurity=ssl\noptions=mssante=true\n"), "a client certificate is needed");
	}

	/**
	 * JDBC resource text for the shared in-memory database. Only the password varies, so a bad one
	 * reaches H2's own login error.
	 */
	static String jdbc(String password) {
		return "test-type=jdbc\ntest-class=\n<jdbc-resource><!--JavaClass zenvizo.server.deploy.runtime.JdbcResource-->"
				+ "<driver-class>org.h2.Driver</driver-class><url>jdbc:h2:mem:porttester</url><user>sa</user><password>" + password + "</password>"
				+ "<jdbc-source><!--JavaClass zenvizo.server.deploy.runtime.JdbcSource--><name>ds</name></jdbc-source></jdbc-resource>";
	}

	@Test
	void jdbc() {
		ok(test(jdbc("secret")));
		err(test(jdbc("bad")), "Wrong user name or password");
	}

	@Test
	void ldap() {
		// The bind DN is passed as user, and a failed bind shows in the report as
		// AuthenticationException.
		String props = "test-type=properties\ntest-class=zenvizo.port.ldap.LdapClient\ntype=ldap\nurl=ldap://127.0.0.1:" + ldap.getListenPort() + "\nuser=cn=admin\n";
		ok(test(props + "password=secret\n"));
		err(test(props + "password=bad\n"), "AuthenticationException");
	}

	@Test
	void mainPrintsSmtpClient() throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		java.io.PrintStream old = System.out;
		System.setOut(new java.io.PrintStream(out, true));
		try {
			PortTester.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		String xml = out.toString();
		assertTrue(xml.contains("<!--JavaClass zenvizo.tools.SmtpClient-->") && xml.contains("<smtpHost>127.0.0.1</smtpHost>"), xml);
		assertTrue(!xml.contains("contextClassLoader") && !xml.contains("uncaughtExceptionHandler"), xml);
	}
}
