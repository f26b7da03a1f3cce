package zenvizo.hub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

class JeeboxHubTest {
	@TempDir
	File base;
	static final java.util.concurrent.CountDownLatch started = new java.util.concurrent.CountDownLatch(2);

	public static class Tick extends java.util.TimerTask {
		public void run() {
			started.countDown();
		}
	}

	public static class Worker extends Thread {
		public void run() {
			started.countDown();
		}
	}

	@Test
	void hubSendsFilesLogsThemSurveysAndMailsAgentErrors() throws Exception {
		int ftpPort = HubServers.freePort();
		FtpServer ftp = HubServers.ftp(new File(base, "ftp"), ftpPort);
		GreenMail mail = new GreenMail(new ServerSetup(HubServers.freePort(), "127.0.0.1", "smtp"));
		mail.setUser("hub@example.org", "hub", "pa+ss");
		mail.start();
		File sftpHome = new File(base, "sftp");
		sftpHome.mkdirs();
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(HubServers.freePort());
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(base, "hostkey").toPath()));
		sshd.setPasswordAuthenticator((u, p, s) -> "hub".equals(u) && "secret".equals(p));
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(sftpHome.toPath()));
		sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		sshd.start();
		try {
			System.setProperty("zenvizo.base", base.getPath());
			System.setProperty("zenvizo.home", base.getPath());
			System.setProperty("JEEBOX_IGNORE_DL_IGC_TS", "true");
			System.setProperty("JEEBOX_IGNORE_CHECK_IP", "true");
			File out = new File(base, "out");
			HubServers.write(out, "a.txt", "A");
			HubServers.write(out, "b.txt", "B");
			HubServers.write(new File(base, "down"), "c.txt", "C");
			File conf = HubServers.write(new File(base, "conf"), "jeebox-hub.properties", String.join("\n",
					"host=127.0.0.1", "port=" + sshd.getPort(), "manager.user=hub", "manager.password=secret",
					"smtpServer=smtp://hub:pa+ss@127.0.0.1:" + mail.getSmtp().getPort(), "postmaster=admin@example.org", "postmasterFrom=hub@example.org",
					"logJdbcUrl=jdbc:h2:mem:hub", "stableDelay=0s", "pollingTimeout=500",
					"ftp-snd.dirname=${zenvizo.base}${/}out", "ftp-snd.port=" + ftpPort, "ftp-snd.user=test", "ftp-snd.password=test",
					"down.class=FtpSender", "down.dirname=${zenvizo.base}${/}down", "down.port=" + HubServers.freePort(), "down.errorDelay=0s",
					"tick.class=zenvizo.hub.JeeboxHubTest$Tick", "tick.timer.delay=1s", "worker.class=zenvizo.hub.JeeboxHubTest$Worker"));
			JeeboxHub hub = new JeeboxHub();
			hub.setPropertyFile(conf.getPath());
			hub.setDaemon(true);
			hub.start();

			assertTrue(started.await(10, java.util.concurrent.TimeUnit.SECONDS));
			assertTrue(HubServers.waitFor(() -> new File(base, "ftp/a.txt").exists() && new File(base, "ftp/b.txt").exists(), 20000));
			assertTrue(HubServers.waitFor(() -> out.list().length == 0, 5000));
			assertTrue(HubServers.waitFor(() -> countLog(hub) == 2, 10000));
			assertTrue(HubServers.waitFor(() -> sftpHome.list().length == 1, 10000));
			assertTrue(new String(Files.readAllBytes(sftpHome.listFiles()[0].toPath())).contains("agent ftp-snd FtpSender"));

			assertTrue(HubServers.waitFor(() -> hub.getModule("down").isInError(), 10000));
			assertTrue(new File(base, "down/c.txt").exists());
			hub.new ErrorSender().run();
			assertTrue(mail.waitForIncomingEmail(15000, 1));
			assertEquals("Erreur Jeebox-Hub", mail.getReceivedMessages()[0].getSubject());
			assertTrue(((String) mail.getReceivedMessages()[0].getContent()).contains("Connexion au serveur ftp:"));
		}
		finally {
			for (String key : new String[] { "zenvizo.base", "zenvizo.home", "JEEBOX_IGNORE_DL_IGC_TS", "JEEBOX_IGNORE_CHECK_IP" }) System.clearProperty(key);
			ftp.stop();
			mail.stop();
			sshd.stop();
		}
	}

	private static int countLog(JeeboxHub hub) {
		try (ResultSet rs = hub.getJdbcConnection().createStatement().executeQuery("select count(*) from JEEBOX_LOG where MODULE='ftp-snd'")) {
			rs.next();
			return rs.getInt(1);
		}
		catch(Exception e) {
			return -1;
		}
	}
}
