/*
 * Agent that lists the remote FTP directory, downloads each accepted file into its own directory
 * and then deletes it from the server. connect and disconnect wrap each round, as driven by
 * AbstractReceiver.run.
 */
package zenvizo.hub;

import java.io.File;
import java.io.IOException;

import zenvizo.tools.Ftp;
import zenvizo.util.ClassVersion;

/**
 * Agent ftp-rcv : r&#233;cup&#232;re les fichiers du r&#233;pertoire distant (Ftp remoteDir) dans son r&#233;pertoire,
 * puis les supprime du serveur. Un fichier est d'abord &#233;crit sous un nom temporaire.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class FtpReceiver extends AbstractReceiver {
	Ftp ftp = new Ftp();

	protected Object getClient() {
		return ftp;
	}

	public void connect() throws IOException {
		ftp.connect();
	}

	public void disconnect() {
		ftp.disconnect();
	}

	public int receive() throws IOException {
		int nb = 0;
		for (String name : ftp.list()) {
			if (!accept(name)) continue;
			// Names holding a path separator, and the "." and ".." entries, are skipped so each
			// local file lands directly in directory.
			if (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.equals(".") || name.equals("..")) continue;
			// The download first goes to name + ".part"; received renames it into place, and only
			// then is the remote copy deleted.
			File tmp = new File(directory, name + ".part");
			ftp.get(name, tmp);
			received(tmp, name);
			ftp.delete(name);
			nb++;
		}
		return nb;
	}

	public String getSource() {
		return ftp.getUrl(false);
	}

	public String getSenderName() {
		return "FtpReceiver";
	}
}
