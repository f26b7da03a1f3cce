/*
 * JCIFS-based client for one SMB side of a gateway. The constructor copies url, domain and
 * credentials into the Smb tool. connect resolves the folder, and list or simpleList then read it
 * until disconnect drops the handle. Debug messages are written only when debug is on and a writer
 * is set.
 */
package zenvizo.jms.gw;

import java.io.IOException;
import java.io.PrintWriter;

import jcifs.smb.SmbFile;
import zenvizo.tools.Smb;
import zenvizo.util.ClassVersion;

/**
 * Client SMB (JCIFS) d'une passerelle : le dossier SmbEndpointDefinition de lecture (mode 1) ou
 * d'&#233;criture (mode 2), par l'outil Smb.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class SmbClient {
	private final Smb smb = new Smb();
	private SmbFile dir;
	private boolean debug;
	private PrintWriter debugWriter;

	public SmbClient(GatewayDefinition gw, int mode) {
		SmbEndpointDefinition ep = (SmbEndpointDefinition) gw.getEndpoint(mode);
		smb.setUrl(ep.getUrl());
		smb.setDomain(ep.getDomain());
		smb.setUser(ep.getUser());
		smb.setPassword(ep.getPassword());
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public void setDebugWriter(PrintWriter debugWriter) {
		this.debugWriter = debugWriter;
	}

	void printDebug(String msg) {
		if (debug && debugWriter != null)
			debugWriter.println(msg);
	}

	/**
	 * @return false si le dossier est introuvable ou refus&#233; (la cause est dans la trace)
	 */
	public boolean connect() {
		printDebug("Trying to connect to " + smb.getUrl(true));
		try {
			// Only IOException becomes false; any other exception reaches the caller and leaves
			// dir unchanged.
			dir = smb.connect();
			printDebug("Connected to " + dir.getCanonicalPath());
			return true;
		} catch (IOException e) {
			printDebug("Connection failed : " + e);
			return false;
		}
	}

	/**
	 * Nombre de fichiers du dossier, -1 si la liste &#233;choue.
	 */
	public int simpleList() {
		try {
			// A listing failure is logged and turned into -1, so callers can tell it apart from an
			// empty folder, which gives 0.
			String[] l = list();
			for (String name : l)
				printDebug(name);
			printDebug(l.length + " file(s) in directory");
			return l.length;
		} catch (IOException e) {
			printDebug("LIST failed : " + e);
			return -1;
		}
	}

	/**
	 * Noms des fichiers (pas des dossiers) du dossier.
	 */
	public String[] list() throws IOException {
		// Needs a successful connect first. Subdirectories are skipped, so a folder holding only
		// subfolders also gives an empty array.
		java.util.ArrayList<String> names = new java.util.ArrayList<String>();
		for (SmbFile f : dir.listFiles()) {
			if (f.isFile())
				names.add(f.getName());
		}
		return names.toArray(new String[0]);
	}

	public void disconnect() {
		dir = null;
	}
}
