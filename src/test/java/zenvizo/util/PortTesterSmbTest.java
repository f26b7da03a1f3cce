package zenvizo.util;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.net.Socket;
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
		assumeTrue(new File("/usr/sbin/smbd").canExecute() && "root".equals(System.getProperty("user.name")));
		port = PortTesterTest.freePort();
		Path share = Files.createDirectories(dir.resolve("share"));
		Files.writeString(share.resolve("a.txt"), "a");
		Files.createDirectories(share.resolve("sub"));
		String d = dir.toString();
		Path conf = dir.resolve("smb.conf");
		Files.writeString(conf, "[global]\n smb ports = " + port + "\n interfaces = 127.0.0.1\n bind interfaces only = yes\n"
				+ " server min protocol = NT1\n ntlm auth = yes\n disable netbios = yes\n server role = standalone\n"
				+ " private dir = " + d + "\n lock directory = " + d + "\n state directory = " + d + "\n cache directory = " + d + "\n"
				+ " pid directory = " + d + "\n ncalrpc dir = " + d + "/ncalrpc\n passdb backend = tdbsam:" + d + "/passdb.tdb\n"
				+ "[share]\n path = " + share + "\n read only = no\n");
		Process p = new ProcessBuilder("smbpasswd", "-c", conf.toString(), "-s", "-a", "root").redirectErrorStream(true).start();
		p.getOutputStream().write("secret\nsecret\n".getBytes());
		p.getOutputStream().close();
		assertTrue(p.waitFor() == 0);
		smbd = new ProcessBuilder("/usr/sbin/smbd", "-F", "-s", conf.toString())
				.redirectErrorStream(true).redirectOutput(dir.resolve("smbd.log").toFile()).start();
		for (int i = 0; i < 50; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (Exception e) {
				Thread.sleep(200);
			}
		}
	}

	@AfterAll
	static void stop() throws Exception {
		if (smbd != null) {
			smbd.destroy();
			smbd.waitFor();
		}
	}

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
		PortTesterTest.ok(PortTesterTest.test(gateway("secret", "mode=read; type=smbj")), "SMBJ", "a.txt", "1 file(s) in directory");
		PortTesterTest.err(PortTesterTest.test(gateway("bad", "type=smbj")), "SMBJ", "STATUS_LOGON_FAILURE");
	}

	@Test
	void smbSync() {
		String props = "test-type=properties\ntest-class=zenvizo.tools.Smb\ntype=smb-sync\nurl=smb://127.0.0.1:" + port + "/share/\nuser=root\n";
		PortTesterTest.ok(PortTesterTest.test(props + "password=secret\n"), "JCIFS", "a.txt\n1 file(s) in directory");
		PortTesterTest.ok(PortTesterTest.test(props + "useSmbj=true\npassword=secret\n"), "SMBJ", "a.txt\n1 file(s) in directory");
		PortTesterTest.err(PortTesterTest.test(props + "password=bad\n"), "Trying to connect to smb://127.0.0.1");
	}
}
