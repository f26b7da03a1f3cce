/*
 * Runs PortTester checks over SMB against a local smbd. It serves a temp share holding one file,
 * a.txt, and an empty sub directory. The server starts once per class on a free port from
 * PortTesterTest and stops after all tests. Each check expects an OK report naming the client
 * library, JCIFS or SMBJ, and the listing, or an ERR report with that library's logon error for a
 * bad password.
 */
package zenvizo.util;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * testPort SMB (JCIFS, SMBJ, smb-sync) contre le smbd de Debian (samba) sur 127.0.0.1 ; sans samba ni
 * droits root, le test est saut&#233;.
 */
class PortTesterSmbTest {
	@TempDir
	static Path dir;
	static Process smbd;
	static int port;

	@BeforeAll
	static void start() throws Exception {
		// When Smbd reports it cannot run, assumeTrue aborts the class here, before any port or
		// file is prepared.
		assumeTrue(Smbd.available());
		port = PortTesterTest.freePort();
		Files.createDirectories(dir.resolve("share/sub"));
		Files.writeString(dir.resolve("share/a.txt"), "a");
		smbd = Smbd.start(dir, port);
	}

	@AfterAll
	static void stop() throws Exception {
		Smbd.stop(smbd);
	}

	/**
	 * Builds the text PortTester reads: two header lines naming the test type and class, then a
	 * gateway definition. Its read-from is the SMB share and its write-to is a queue. The
	 * JavaClass comments tell the XML reader which class to build for each element, and options
	 * are left out entirely when null.
	 */
	static String gateway(String password, String options) {
		return "test-type=gateway\ntest-class=\n<gateway-definition><!--JavaClass zenvizo.jms.gw.GatewayDefinition-->\n"
				+ "<read-from><!--JavaClass zenvizo.jms.gw.SmbEndpointDefinition--><url>smb://127.0.0.1:" + port + "/share/</url>"
				+ "<user>root</user><password>" + password + "</password>" + (options == null ? "" : "<options>" + options + "</options>") + "</read-from>\n"
				+ "<write-to><!--JavaClass zenvizo.jms.gw.QueueEndpointDefinition--><queue-name>in</queue-name></write-to>\n</gateway-definition>";
	}

	@Test
	void gatewayJcifs() {
		PortTesterTest.ok(PortTesterTest.test(gateway("secret", null)), "JCIFS", "a.txt", "1 file(s) in directory");
		PortTesterTest.err(PortTesterTest.test(gateway("bad", null)), "JCIFS", "Logon failure");
	}

	@Test
	void gatewaySmbj() {
		// The options select SMBJ instead of the default JCIFS client, and mode=read is accepted
		// alongside it.
		PortTesterTest.ok(PortTesterTest.test(gateway("secret", "mode=read; type=smbj")), "SMBJ", "a.txt", "1 file(s) in directory");
		PortTesterTest.err(PortTesterTest.test(gateway("bad", "type=smbj")), "SMBJ", "STATUS_LOGON_FAILURE");
	}

	@Test
	void smbSync() {
		String props = "test-type=properties\ntest-class=zenvizo.tools.Smb\ntype=smb-sync\nurl=smb://127.0.0.1:" + port + "/share/\nuser=root\n";
		// The properties form reaches the same share. useSmbj=true switches the library, and a
		// failed login still reports the connection trace.
		PortTesterTest.ok(PortTesterTest.test(props + "password=secret\n"), "JCIFS", "a.txt\n1 file(s) in directory");
		PortTesterTest.ok(PortTesterTest.test(props + "useSmbj=true\npassword=secret\n"), "SMBJ", "a.txt\n1 file(s) in directory");
		PortTesterTest.err(PortTesterTest.test(props + "password=bad\n"), "Trying to connect to smb://127.0.0.1");
	}
}
