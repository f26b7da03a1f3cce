/*
 * Lists a shared SMB folder. The URL and credential setters all write into one endpoint
 * definition. On its first call, list() creates and connects either the SMBJ client or the JCIFS
 * client, caches it, and reuses it on later calls. disconnect() closes and clears both clients, so
 * the next list() connects again. Debug messages go through printDebug to the supplied writer, or
 * to System.err when none is set.
 */
package zenvizo.port.smb;

import java.io.IOException;
import java.io.PrintWriter;

import zenvizo.jms.gw.GatewayDefinition;
import zenvizo.jms.gw.SmbClient;
import zenvizo.jms.gw.SmbEndpointDefinition;
import zenvizo.jms.gw.SmbjClient;
import zenvizo.util.ClassVersion;

/**
 * Acc&#232;s synchrone &#224; un dossier partag&#233; SMB : url smb://host[:port]/partage/dossier/, domain, user,
 * password ; useSmbj passe par SMBJ (SMB2/3), sinon par JCIFS. Les messages vont &#224; printDebug.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class SyncSmbClient {
	/**
	 * The single holder of the connection settings; list() hands it to each gateway as its read
	 * side.
	 */
	private final SmbEndpointDefinition ep = new SmbEndpointDefinition();
	private boolean useSmbj;
	private boolean debug;
	private boolean inProcess = true;
	private PrintWriter debugWriter;
	private SmbClient jcifs;
	private SmbjClient smbj;

	public void setUrl(String url) {
		ep.setUrl(url);
	}

	public String getUrl() {
		return ep.getUrl();
	}

	public void setDomain(String domain) {
		ep.setDomain(domain);
	}

	public void setUser(String user) {
		ep.setUser(user);
	}

	public void setPassword(String password) {
		ep.setPassword(password);
	}

	/**
	 * true : biblioth&#232;que SMBJ ; sinon JCIFS.
	 */
	public void setUseSmbj(boolean useSmbj) {
		this.useSmbj = useSmbj;
	}

	public boolean wantUseSmbj() {
		return useSmbj;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	/**
	 * false quand le client sert hors d'un processus du serveur (test de port).
	 */
	public void setInProcess(boolean inProcess) {
		this.inProcess = inProcess;
	}

	public void setDebugWriter(PrintWriter debugWriter) {
		this.debugWriter = debugWriter;
	}

	/**
	 * With no writer supplied, each call wraps System.err in a fresh autoflushing PrintWriter; the
	 * final flush makes the output appear even when the supplied writer does not autoflush.
	 */
	public void printDebug(String msg, Throwable t) {
		if (!debug)
			return;
		PrintWriter pw = debugWriter != null ? debugWriter : new PrintWriter(System.err, true);
		pw.println(msg);
		if (t != null)
			t.printStackTrace(pw);
		pw.flush();
	}

	/**
	 * Noms des fichiers du dossier ; se connecte d'abord si besoin.
	 */
	public String[] list() throws IOException {
		// A gateway reading from ep is built on every call, but it is only handed over when a
		// client has to be created.
		GatewayDefinition gw = new GatewayDefinition();
		gw.setReadFrom(ep);
		// The library choice is read on every call; if useSmbj changes between calls, the other
		// client is created too, and both stay cached until disconnect.
		if (wantUseSmbj()) {
			if (smbj == null) {
				smbj = new SmbjClient(gw, 1);
				smbj.setDebug(debug);
				smbj.setDebugWriter(debugWriter);
				// A failed connect resets the field to null, so the next list() tries again from
				// scratch instead of reusing the unconnected client.
				if (!smbj.connect()) {
					smbj = null;
					throw new IOException("can't connect to " + ep.getUrl());
				}
			}
			return smbj.list();
		}
		if (jcifs == null) {
			jcifs = new SmbClient(gw, 1);
			jcifs.setDebug(debug);
			jcifs.setDebugWriter(debugWriter);
			if (!jcifs.connect()) {
				jcifs = null;
				throw new IOException("can't connect to " + ep.getUrl());
			}
		}
		return jcifs.list();
	}

	/**
	 * Clears both clients whichever one was used, so the next list() reconnects with the library
	 * choice in force at that time.
	 */
	public void disconnect() {
		if (smbj != null)
			smbj.disconnect();
		if (jcifs != null)
			jcifs.disconnect();
		smbj = null;
		jcifs = null;
		printDebug("Disconnected from " + ep.getUrl(), null);
	}
}
