/*
 * Pushes local files to an SMB share. connect resolves the target folder through Smb, and put
 * streams one local file into a file of the same name in that folder. putLink sends the link
 * through put and always reports success. put needs a prior connect; disconnect only drops the
 * folder handle.
 */
package zenvizo.hub;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import jcifs.smb.SmbFile;
import zenvizo.tools.Smb;
import zenvizo.util.ClassVersion;

/**
 * Agent smb-snd : d&#233;pose chaque fichier de son r&#233;pertoire dans le dossier partag&#233; (Smb url).
 */
@ClassVersion(date="15/12/2026", reason="new")
public class SmbSender extends AbstractSender {
	Smb smb = new Smb();
	private SmbFile dir;

	protected Object getClient() {
		return smb;
	}

	public void connect() throws IOException {
		dir = smb.connect();
	}

	public void disconnect() {
		dir = null;
	}

	public void put(File f) throws IOException {
		// Only the local file name is kept for the remote name; any local subdirectory is not
		// reproduced on the share.
		try (OutputStream out = new SmbFile(dir, f.getName()).getOutputStream()) {
			Files.copy(f.toPath(), out);
		}
	}

	public boolean putLink(File link, File root) throws IOException {
		put(link);
		return true;
	}

	public String getDestination() {
		return smb.getUrl(false);
	}

	public String getFullDestination() {
		return smb.getUrl(true);
	}

	public String getSenderName() {
		return "SmbSender";
	}

	public String checkConnection() {
		return "?";
	}
}
