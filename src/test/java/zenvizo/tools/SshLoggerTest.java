/*
 * Checks SshLogger as a JSch logger. The first test connects a real JSch session to the in-process
 * MINA SSHD server and inspects what the logger wrote to a StringWriter. The second checks level
 * filtering without any connection.
 */
package zenvizo.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Logger;
import com.jcraft.jsch.Session;

class SshLoggerTest {
	@TempDir
	Path dir;

	@Test
	void formatsJschMessagesOfASession() throws Exception {
		org.apache.sshd.server.SshServer sshd = SshTestServer.sshd(dir);
		try {
			StringWriter sw = new StringWriter();
			SshClient client = new SshClient();
			SshLogger logger = new SshLogger(client, false);
			// Level 0 is JSch's DEBUG, the lowest level, so every message reaches the writer.
			logger.setLevel(0);
			// The header prefixes each line, as the "[sftp] INFO:" expected below shows.
			logger.setHeader("[sftp]");
			logger.setDebugWriter(new PrintWriter(sw, true));
			JSch jsch = new JSch();
			jsch.setInstanceLogger(logger);
			Session s = jsch.getSession("jbx", "127.0.0.1", sshd.getPort());
			s.setPassword("pw");
			s.setConfig("StrictHostKeyChecking", "no");
			s.connect(5000);
			s.disconnect();
			String log = sw.toString();
			assertTrue(log.contains("[sftp] INFO: Connecting to 127.0.0.1 port " + sshd.getPort()), log);
			// StrictHostKeyChecking is off, and the test expects no "Permanently added" host key
			// message in the output.
			assertFalse(log.contains("Permanently added"), log);
			assertNotNull(client.lastMessage);
		}
		finally {
			sshd.stop(true);
		}
	}

	@Test
	void levelFiltersMessages() {
		StringWriter sw = new StringWriter();
		// With WARN as the threshold, the INFO message is dropped and the ERROR one is kept.
		// setDisplayDate(false) leaves exactly "ERROR: bad".
		SshLogger logger = new SshLogger(Logger.WARN);
		logger.setDisplayDate(false);
		logger.setDebugWriter(new PrintWriter(sw, true));
		logger.log(Logger.INFO, "info");
		logger.log(Logger.ERROR, "bad");
		assertEquals("ERROR: bad", sw.toString().trim());
	}
}
