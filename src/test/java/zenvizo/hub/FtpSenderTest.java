/*
 * Drives FtpSender against a local Apache FtpServer in two ways. First it runs main with a
 * properties file, checking pattern filtering and the post-transfer move. Then it reuses one
 * instance to show that the remote directory template is read again on every run.
 */
package zenvizo.hub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.apache.ftpserver.FtpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FtpSenderTest {
	@TempDir
	File base;

	@Test
	void mainSendsTheMatchingFilesAndMovesThem() throws Exception {
		int port = HubServers.freePort();
		File home = new File(base, "ftp");
		FtpServer ftp = HubServers.ftp(home, port);
		try {
			File dir = new File(base, "out");
			HubServers.write(dir, "one.txt", "ONE");
			HubServers.write(dir, "two.txt", "TWO");
			HubServers.write(dir, "skip.dat", "SKIP");
			// The Java literal \\\\.txt$ writes \\.txt$ to the file, and Properties loading turns
			// that into the regex \.txt$, so skip.dat does not match and stays. The move target
			// ends in %d{yyyy}, expected to expand to the current year as recomputed below.
			File props = HubServers.write(base, "ftp.properties", String.join("\n", "dirname=" + dir, "once=true", "stableDelay=0s",
					"patterns=\\\\.txt$", "afterTransfert=move:" + new File(base, "sent/%d{yyyy}"), "port=" + port, "user=test", "password=test"));
			FtpSender.main(new String[] { props.getPath() });
			String[] sent = home.list();
			Arrays.sort(sent);
			assertEquals("[one.txt, two.txt]", Arrays.toString(sent));
			assertEquals("[skip.dat]", Arrays.toString(dir.list()));
			File moved = new File(base, "sent/" + new java.text.SimpleDateFormat("yyyy").format(new java.util.Date()));
			assertTrue(new File(moved, "one.txt").exists() && new File(moved, "two.txt").exists());
		}
		finally {
			ftp.stop();
		}
	}

	@Test
	void remoteDirIsComputedFromItsTemplateAtEachConnection() throws Exception {
		int port = HubServers.freePort();
		File home = new File(base, "ftp");
		new File(home, "a").mkdirs();
		new File(home, "b").mkdirs();
		FtpServer ftp = HubServers.ftp(home, port);
		try {
			File dir = new File(base, "out");
			java.util.Properties p = new java.util.Properties();
			p.put("dirname", dir.getPath());
			p.put("once", "true");
			p.put("stableDelay", "0s");
			p.put("remoteDir", "${hub.test.dest}");
			p.put("port", "" + port);
			p.put("user", "test");
			p.put("password", "test");
			FtpSender sender = new FtpSender();
			sender.setProperties(p);
			// The same sender runs twice, with hub.test.dest set to a and then b. The files land
			// in a/a.txt and b/b.txt only if ${hub.test.dest} is resolved at each connection
			// rather than once.
			for (String dest : new String[] { "a", "b" }) {
				System.setProperty("hub.test.dest", dest);
				HubServers.write(dir, dest + ".txt", dest);
				sender.run();
			}
			assertTrue(new File(home, "a/a.txt").exists() && new File(home, "b/b.txt").exists());
		}
		finally {
			ftp.stop();
		}
	}
}
