/*
 * Stand-in for the lpdspooler library (org.simoes.lpd), which no registry serves: a small RFC 1179
 * implementation written from the calls of zenvizo.tools.LpdServer. Not the original library.
 */
package org.simoes.lpd.common;

/** The lines of a control file (RFC 1179 7): H host, P user, J job name... */
public class ControlFileCommands {
	private String host;
	private String userId;
	private String jobName;
	private final String text;

	ControlFileCommands(byte[] contents) {
		text = new String(contents);
		for (String line : text.split("\\r?\\n")) {
			if (line.length() < 2)
				continue;
			String value = line.substring(1);
			switch (line.charAt(0)) {
			case 'H': host = value; break;
			case 'P': userId = value; break;
			case 'J': jobName = value; break;
			default:
			}
		}
	}

	public String getHost() {
		return host;
	}

	public String getUserId() {
		return userId;
	}

	String getJobName() {
		return jobName;
	}

	public String toString() {
		return text.replace('\n', ' ').trim();
	}
}
