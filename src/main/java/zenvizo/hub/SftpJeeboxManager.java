/*
 * Publishes the hub's status to a central server over SFTP. survey reads the connection settings
 * from the parent hub's general properties and builds a plain-text report: the hub id, start and
 * survey times, one line per agent, then the hub configuration. It uploads the report as
 * <id>.status. setParent must be called before run or survey, because both read the parent; run
 * only logs the target host.
 */
package zenvizo.hub;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Properties;

import zenvizo.tools.Sftp;
import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

/**
 * Gestionnaire par d&#233;faut du hub : &#224; chaque survey, il d&#233;pose l'&#233;tat du hub (identifiant, agents,
 * configuration) dans le fichier &lt;id&gt;.status du serveur central, en SFTP. Serveur : propri&#233;t&#233;s
 * g&#233;n&#233;rales host, port (22), manager.user (l'identifiant du hub par d&#233;faut), manager.password ou
 * la cl&#233; keystoreFile / keystorePass, manager.remoteDir.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class SftpJeeboxManager implements HubManager {
	private JeeboxHub parent;

	public void setParent(JeeboxHub parent) {
		this.parent = parent;
	}

	public void run() {
		System.err.println("SftpJeeboxManager: surveying " + parent.getGeneral().getProperty("host"));
	}

	public void survey() throws Exception {
		Properties g = parent.getGeneral();
		String id = JeeboxHub.getUniqueId();
		Sftp sftp = new Sftp();
		sftp.setHost(g.getProperty("host"));
		// A port that is not a number throws NumberFormatException here, before any connection is
		// tried.
		sftp.setPort(Integer.parseInt(g.getProperty("port", "22")));
		sftp.setUser(g.getProperty("manager.user", id));
		sftp.setPassword(g.getProperty("manager.password"));
		sftp.setPrivateKey(StringUtility.parseSystemProperty(g.getProperty("keystoreFile")));
		sftp.setPassphrase(g.getProperty("keystorePass"));
		sftp.setRemoteDir(g.getProperty("manager.remoteDir"));
		StringBuilder sb = new StringBuilder();
		sb.append("id: ").append(id).append("\nstarted: ").append(new Date(parent.getStartTime())).append("\nsurvey: ").append(new Date()).append('\n');
		for (AbstractAgent a : parent.getAgents()) {
			sb.append("agent ").append(a.getName()).append(' ').append(a.getSenderName()).append(' ');
			// The checks run in order: disabled wins over error, and error wins over alive; an
			// agent that is both in error and alive reports "error since <date>".
			sb.append(a.isDisabled() ? "disabled" : a.isInError() ? "error since " + new Date(a.getTimeError()) : a.isAlive() ? "running" : "stopped").append('\n');
		}
		sb.append("\n").append(parent.getConfigContent());
		// The connection opens only after the report is built, and the finally block closes the
		// session even when the upload fails.
		sftp.connect();
		try {
			sftp.put(new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.UTF_8)), id + ".status");
		}
		finally {
			sftp.disconnect();
		}
	}
}
