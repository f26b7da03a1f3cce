/*
 * Exercises the admin commands of the project's SshServer through real SSH exec requests. The mail
 * test starts GreenMail with SMTP and IMAP on dynamic ports and delivers one message. It points an
 * SmtpProxy at a send directory and at GreenMail's IMAP port, then starts the SSH server. It waits
 * until the inner sshd reports started before sending any command, and the finally block stops all
 * three servers. The second test only checks that a wrong password or an unknown user makes the
 * JSch connection fail.
 */
package zenvizo.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import zenvizo.mssante.smtp.SmtpProxy;

class SshAdminTest {
	@TempDir
	Path base;

	@Test
	void mssStatAndReadMailThroughTheAdminCommand() throws Exception {
		// Dynamic ports keep this server from clashing with fixed ports used elsewhere.
		GreenMail mail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_IMAP));
		mail.start();
		SshServer server = SshTestServer.server(base);
		SmtpProxy proxy = new SmtpProxy();
		// SmtpProxy is a Thread; as a daemon it cannot keep the JVM alive if interrupt does not
		// end it.
		proxy.setDaemon(true);
		try {
			mail.setUser("bob@local", "bob@local", "secret");
			GreenMailUtil.sendTextEmail("bob@local", "x@local", "hello", "body", mail.getSmtp().getServerSetup());
			Files.createDirectories(base.resolve("send"));
			Files.createFile(base.resolve("send/snd_1.ctrl"));
			// Two control files exist, but mss-stat must report 1 waiting mail, so only the snd_
			// file is expected to count.
			Files.createFile(base.resolve("send/tmp_1.ctrl"));
			proxy.setSmtpSendDirectory(base.resolve("send").toFile());
			proxy.setListeBlancheMSSante(base.resolve("lb.xml").toString());
			proxy.setImapPort(mail.getImap().getPort());
			proxy.start();
			server.start();
			SshTestServer.waitFor(() -> server.sshd != null && server.sshd.isStarted(), 10);

			String stat = SshTestServer.exec(server.getPort(), "bob", "pw", "mss-stat");
			assertTrue(stat.contains("MAIL en attente d'envoi : 1"), stat);
			assertTrue(stat.contains("DATE dernière connexion SND : aucune connexion"), stat);

			// The colon-separated argument holds the mail account, its password, the target
			// "inbox@bob" and the format zip. The target ends up as directory inbox under user
			// bob's home, as the next lines check.
			String r = SshTestServer.exec(server.getPort(), "bob", "pw", "read-mail:bob@local:secret:inbox@bob:zip");
			assertTrue(r.contains("inbox"), r);
			File dir = base.resolve("bob/inbox").toFile();
			// The archive may appear after the reply, so the test polls for up to 10 seconds for
			// exactly one .zip file; the single message gives one zip entry.
			SshTestServer.waitFor(() -> dir.list() != null && dir.list().length == 1 && dir.list()[0].endsWith(".zip"), 10);
			try (ZipFile zip = new ZipFile(dir.listFiles()[0])) {
				assertEquals(1, zip.size());
			}

			// An unknown SSH user, a ".." directory and a command missing its fields must each be
			// refused with an error reply.
			assertEquals("ERR: utilisateur 'zed' inconnu", SshTestServer.exec(server.getPort(), "bob", "pw", "read-mail:a@b:p:zed:zip"));
			assertTrue(SshTestServer.exec(server.getPort(), "bob", "pw", "read-mail:a@b:p:..@bob:zip").contains("invalide"));
			assertTrue(SshTestServer.exec(server.getPort(), "bob", "pw", "read-mail:a@b").startsWith("ERR"));
		}
		finally {
			server.stopServer();
			proxy.interrupt();
			mail.stop();
		}
	}

	@Test
	void wrongPasswordIsRefused() throws Exception {
		SshServer server = SshTestServer.server(base);
		server.start();
		try {
			SshTestServer.waitFor(() -> server.sshd != null && server.sshd.isStarted(), 10);
			// JSch throws JSchException at connect when authentication fails; the test checks both
			// a bad password and an unknown user.
			assertThrows(com.jcraft.jsch.JSchException.class, () -> SshTestServer.exec(server.getPort(), "bob", "bad", "listall"));
			assertThrows(com.jcraft.jsch.JSchException.class, () -> SshTestServer.exec(server.getPort(), "zed", "pw", "listall"));
		}
		finally {
			server.stopServer();
		}
	}
}
