/*
 * Answers one exec request by matching its text against fixed names and prefixes and returning a
 * reply string. Most failures come back as replies starting with ERR: rather than exceptions. mss-
 * and read-mail: texts are handed to SshAdmin, the mode switches call back into the SshServer
 * given at construction, and listall and localdel-older run here on the local machine.
 * processAliases is used on its own, through the no-argument constructor, to expand the values of
 * a properties file.
 */
package zenvizo.tools;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.Properties;

import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

/**
 * The admin commands of the SSH server (exec requests):
 * <ul>
 * <li>listall: the threads that run in the server, one a line;</li>
 * <li>localdel-older:dir;pattern;age (age in s, m, h or d): deletes the files of dir matching
 * pattern older than age;</li>
 * <li>switch-to-hub:user and switch-to-async: the central server asks a client to change mode;</li>
 * <li>mss-... and read-mail:... : SshAdmin.</li>
 * </ul>
 */
@ClassVersion(date="15/12/2026", reason="new")
public class SshAdminCommand extends SshAbstractCommand {

	public SshAdminCommand() {
		super(null, null);
	}

	public SshAdminCommand(String command, SshServer sshServer) {
		super(command, sshServer);
	}

	@Override
	public String executeCommand(String command) {
		if (StringUtility.isEmpty(command))
			return "no command specified";
		if (command.startsWith("mss-") || command.startsWith("read-mail:"))
			return new SshAdmin(command, sshServer).executeCommand(command);
		if ("listall".equals(command)) {
			StringBuilder sb = new StringBuilder();
			// Writes one line per live thread, as its name and its class name; the class is Thread
			// itself unless a subclass was started.
			for (Thread t : Thread.getAllStackTraces().keySet())
				sb.append(t.getName()).append(" : ").append(t.getClass().getName()).append("\n");
			return sb.toString();
		}
		if (command.startsWith("localdel-older:")) {
			// The whole argument is expanded first, so dir may use ${...} forms. It must split
			// into exactly three parts: dir, pattern and age.
			String[] t = StringUtility.parseSystemProperty(command.substring(15)).split(";");
			if (t.length != 3)
				return "ERR: localdel-older:dir;pattern;age";
			// The glob is matched against the bare file name, not the path, so *.log selects by
			// name within dir only.
			PathMatcher pm = FileSystems.getDefault().getPathMatcher("glob:" + t[1]);
			// The last character is the unit and the rest is the number. 2h gives 2 × 3600000 =
			// 7200000 ms and 30m gives 1800000 ms; any unit other than d, h or m counts as
			// seconds.
			char unit = t[2].charAt(t[2].length() - 1);
			long age = Long.parseLong(t[2].substring(0, t[2].length() - 1))
				* (unit == 'd' ? 86400000L : unit == 'h' ? 3600000L : unit == 'm' ? 60000L : 1000L);
			File[] list = new File(t[0]).listFiles();
			int n = 0;
			// A missing dir makes listFiles null and the reply 0 file(s). Subdirectories are never
			// entered or deleted, and only successful deletes are counted.
			for (int i = 0; list != null && i < list.length; i++) {
				if (list[i].isFile() && pm.matches(Paths.get(list[i].getName()))
						&& list[i].lastModified() < System.currentTimeMillis() - age && list[i].delete())
					n++;
			}
			return n + " file(s) deleted in " + t[0];
		}
		if (command.startsWith("switch-to-hub:"))
			return "switchToJeeboxHub=" + sshServer.switchToJeeboxHub(command.substring(14));
		if ("switch-to-async".equals(command)) {
			// Runs on its own thread, so the reply returns at once without waiting for the switch.
			new Thread(() -> sshServer.switchToAsyncJeeboxClient()).start();
			return "switchToAsyncJeeboxClient";
		}
		return "ERR: unknown command '" + command + "'";
	}

	/**
	 * Expands the ${...} system properties (zenvizo.home, zenvizo.base...) of the values in place.
	 */
	public void processAliases(Properties props) {
		// Only values change and no key is added or removed, so the key iterator stays valid while
		// put runs.
		for (Iterator<Object> it = props.keySet().iterator(); it.hasNext();) {
			String key = (String) it.next();
			props.put(key, StringUtility.parseSystemProperty(props.getProperty(key)));
		}
	}
}
