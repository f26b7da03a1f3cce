/*
 * Starts a private smbd for tests. start writes a configuration confined to dir, registers the
 * user root, launches smbd in the foreground and waits until its port accepts connections, and
 * stop ends it. Call available first, since start needs the smbd binary and a root account.
 */
package zenvizo.util;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Test host: Debian's smbd (samba) on 127.0.0.1:port, with the share "share" on dir/share and the user root
 * (password secret). Needs samba and root; available() tells.
 */
public class Smbd {
	public static boolean available() {
		return new File("/usr/sbin/smbd").canExecute() && "root".equals(System.getProperty("user.name"));
	}

	public static Process start(Path dir, int port) throws Exception {
		Path share = Files.createDirectories(dir.resolve("share"));
		String d = dir.toString();
		Path conf = dir.resolve("smb.conf");
		Files.writeString(conf, "[global]\n smb ports = " + port + "\n interfaces = 127.0.0.1\n bind interfaces only = yes\n"
				+ " server min protocol = NT1\n ntlm auth = yes\n disable netbios = yes\n server role = standalone\n"
				+ " private dir = " + d + "\n lock directory = " + d + "\n state directory = " + d + "\n cache directory = " + d + "\n"
				+ " pid directory = " + d + "\n ncalrpc dir = " + d + "/ncalrpc\n passdb backend = tdbsam:" + d + "/passdb.tdb\n"
				+ "[share]\n path = " + share + "\n read only = no\n");
		Process p = new ProcessBuilder("smbpasswd", "-c", conf.toString(), "-s", "-a", "root").redirectErrorStream(true).start();
		// With -s, smbpasswd reads the new password twice from standard input. Closing the stream
		// ends that input.
		p.getOutputStream().write("secret\nsecret\n".getBytes());
		p.getOutputStream().close();
		if (p.waitFor() != 0)
			throw new IllegalStateException("smbpasswd failed");
		// -F keeps smbd in the foreground, so this Process stays alive until destroy stops it.
		Process smbd = new ProcessBuilder("/usr/sbin/smbd", "-F", "-s", conf.toString())
				.redirectErrorStream(true).redirectOutput(dir.resolve("smbd.log").toFile()).start();
		// Polls the port up to 50 times at 200 ms intervals, about 10 seconds in all.
		for (int i = 0; i < 50; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return smbd;
			} catch (Exception e) {
				Thread.sleep(200);
			}
		}
		return smbd;
	}

	public static void stop(Process smbd) throws Exception {
		if (smbd != null) {
			smbd.destroy();
			smbd.waitFor();
		}
	}
}
