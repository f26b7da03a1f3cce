/*
 * Pulls files from an SMB share into the agent's local directory. connect resolves the shared
 * folder through Smb. receive then copies each accepted plain file to a local .part file, hands it
 * to received with its share name, and deletes the share copy. receive needs a prior connect;
 * disconnect only drops the folder handle.
 */
package zenvizo.hub;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import jcifs.smb.SmbFile;
import zenvizo.tools.Smb;
import zenvizo.util.ClassVersion;

/**
 * Agent smb-rcv : r&#233;cup&#232;re les fichiers du dossier partag&#233; (Smb url) dans son r&#233;pertoire, puis
 * les supprime du partage.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class SmbReceiver extends AbstractReceiver {
	private SmbFile dir;
	Smb smb = new Smb();

	protected Object getClient() {
		return smb;
	}

	public int receive() throws IOException {
		int nb = 0;
		for (SmbFile sf : dir.listFiles()) {
			if (!sf.isFile() || !accept(sf.getName())) continue;
			// The share file is deleted only after the copy and received both return, so an
			// exception in either leaves it on the share for the next pass.
			File tmp = new File(directory, sf.getName() + ".part");
			try (InputStream in = sf.getInputStream()) {
				Files.copy(in, tmp.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			}
			received(tmp, sf.getName());
			sf.delete();
			nb++;
		}
		return nb;
	}

	public void connect() throws IOException {
		dir = smb.connect();
	}

	public String getSource() {
		return smb.getUrl(false);
	}

	public void disconnect() {
		dir = null;
	}

	public String getSenderName() {
		return "SmbReceiver";
	}
}
