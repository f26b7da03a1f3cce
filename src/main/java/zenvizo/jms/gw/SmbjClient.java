/*
 * SMB2/3 client built on SMBJ for one SMB side of a gateway. The constructor keeps the endpoint's
 * url and credentials. connect parses the url into host, port, share and folder, opens a
 * connection, authenticates a session and attaches the disk share. list reads that folder. client,
 * connection and share stay open until disconnect, which also runs after a failed connect.
 */
package zenvizo.jms.gw;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.util.concurrent.TimeUnit;

import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.SmbConfig;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;

import zenvizo.util.ClassVersion;

/**
 * Client SMB2/3 (SMBJ) d'une passerelle : le dossier smb://host[:port]/partage/dossier/ du point
 * SmbEndpointDefinition de lecture (mode 1) ou d'&#233;criture (mode 2).
 */
@ClassVersion(date="15/12/2026", reason="new")
public class SmbjClient {
	private final String url;
	private final String domain;
	private final String user;
	private final String password;
	private SMBClient client;
	private Connection connection;
	private DiskShare share;
	private String path;
	private boolean debug;
	private PrintWriter debugWriter;

	public SmbjClient(GatewayDefinition gw, int mode) {
		SmbEndpointDefinition ep = (SmbEndpointDefinition) gw.getEndpoint(mode);
		url = ep.getUrl();
		domain = ep.getDomain();
		user = ep.getUser();
		password = ep.getPassword();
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
	 * @return false si le serveur, l'authentification ou le partage &#233;choue (la cause est dans la trace)
	 */
	public boolean connect() {
		printDebug("Trying to connect to " + (user != null ? user + "@" : "") + url);
		try {
			URI u = new URI(url);
			String p = u.getPath().replaceFirst("^/+", "");
			int slash = p.indexOf('/');
			String shareName = slash < 0 ? p : p.substring(0, slash);
			path = slash < 0 ? "" : p.substring(slash + 1).replaceAll("/+$", "").replace('/', '\\');
			client = new SMBClient(SmbConfig.builder().withTimeout(30, TimeUnit.SECONDS).build());
			// URI reports -1 when the url has no port, so the standard SMB port 445 is used.
			connection = client.connect(u.getHost(), u.getPort() > 0 ? u.getPort() : 445);
			// A missing user or password becomes an empty name or an empty char array instead of
			// null.
			Session session = connection.authenticate(new AuthenticationContext(user == null ? "" : user,
					password == null ? new char[0] : password.toCharArray(), domain));
			share = (DiskShare) session.connectShare(shareName);
			// Only a subfolder is checked, not the share root; a missing folder raises an
			// IOException that the catch below handles.
			if (!path.isEmpty() && !share.folderExists(path))
				throw new IOException("shared folder " + url + " not found");
			printDebug("Connected to " + url + " (" + connection.getNegotiatedProtocol().getDialect() + ")");
			return true;
		} catch (Exception e) {
			printDebug("Connection failed : " + e);
			// Releases whatever was opened before the failure, so a false return leaves no
			// connection open.
			disconnect();
			return false;
		}
	}

	/**
	 * Nombre de fichiers du dossier, -1 si la liste &#233;choue.
	 */
	public int simpleList() {
		try {
			String[] l = list();
			for (String name : l)
				printDebug(name);
			printDebug(l.length + " file(s) in directory");
			return l.length;
		} catch (Exception e) {
			printDebug("LIST failed : " + e);
			return -1;
		}
	}

	/**
	 * Noms des fichiers (pas des dossiers) du dossier.
	 */
	public String[] list() {
		java.util.ArrayList<String> names = new java.util.ArrayList<String>();
		for (FileIdBothDirectoryInformation f : share.list(path)) {
			// Entries with the directory attribute are skipped, which also drops the "." and ".."
			// entries of the listing. list needs a prior successful connect.
			if ((f.getFileAttributes() & FileAttributes.FILE_ATTRIBUTE_DIRECTORY.getValue()) == 0)
				names.add(f.getFileName());
		}
		return names.toArray(new String[0]);
	}

	public void disconnect() {
		// Close errors are ignored so the fields are always cleared; disconnect can therefore be
		// called repeatedly, or before any connect.
		try {
			if (connection != null)
				connection.close();
		} catch (IOException ignore) {
		}
		if (client != null)
			client.close();
		share = null;
		connection = null;
		client = null;
	}
}
