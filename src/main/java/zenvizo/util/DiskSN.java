/*
 * Derives a short machine identifier. It takes the machine-id file's text if that file exists, or
 * else the hardware addresses of all network interfaces. The result is hashed with SHA-1 and cut
 * to 16 hex characters.
 */
package zenvizo.util;

import java.io.File;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Enumeration;

/**
 * Identifiant unique de la machine : empreinte SHA-1 de l'identifiant syst&#232;me (machine-id) ou, &#224;
 * d&#233;faut, des adresses mat&#233;rielles des interfaces r&#233;seau.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class DiskSN {

	public static String getUniqueId() {
		try {
			StringBuilder sb = new StringBuilder();
			File mid = new File("/etc/machine-id");
			if (mid.exists()) {
				sb.append(new String(Files.readAllBytes(mid.toPath()), StandardCharsets.UTF_8).trim());
			}
			else {
				for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
					byte[] mac = en.nextElement().getHardwareAddress();
					// Interfaces that return no hardware address are skipped. The rest are
					// appended in enumeration order, so the id depends on that order.
					if (mac != null) for (byte b : mac) sb.append(String.format("%02X", b & 0xff));
				}
			}
			byte[] d = MessageDigest.getInstance("SHA-1").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
			StringBuilder id = new StringBuilder();
			// Only the first 8 of the 20 digest bytes are kept, at two uppercase hex digits each.
			for (int i = 0; i < 8; i++) id.append(String.format("%02X", d[i] & 0xff));
			return id.toString();
		}
		catch(Exception e) {
			// Any failure, such as an unreadable file or a failed interface listing, yields
			// "UNKNOWN" instead of an exception.
			return "UNKNOWN";
		}
	}
}
