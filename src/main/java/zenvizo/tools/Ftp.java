package zenvizo.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

/**
 * Client FTP (commons-net) : connexion, d&#233;p&#244;t, liste, r&#233;cup&#233;ration et suppression de fichiers
 * dans remoteDir, en mode binaire et passif par d&#233;faut.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class Ftp {
	private String host = "127.0.0.1";
	private int port = 21;
	private String user = "anonymous";
	private String password = "";
	private String remoteDir;
	private boolean passive = true;
	private boolean binary = true;
	private int timeout = 30000;
	private FTPClient client;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getRemoteDir() {
		return remoteDir;
	}

	public void setRemoteDir(String remoteDir) {
		this.remoteDir = remoteDir;
	}

	public void setPassive(boolean passive) {
		this.passive = passive;
	}

	public void setBinary(boolean binary) {
		this.binary = binary;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * Se connecte, s'authentifie et se place dans remoteDir ; toute r&#233;ponse n&#233;gative l&#232;ve
	 * IOException et ferme la connexion.
	 */
	public void connect() throws IOException {
		client = new FTPClient();
		client.setConnectTimeout(timeout);
		client.setDefaultTimeout(timeout);
		try {
			client.connect(host, port);
			if (!FTPReply.isPositiveCompletion(client.getReplyCode())) throw new IOException("FTP server refused connection: " + client.getReplyString());
			if (!client.login(user, password)) throw new IOException("FTP login refused for " + user + ": " + client.getReplyString());
			if (passive) client.enterLocalPassiveMode();
			client.setFileType(binary ? FTP.BINARY_FILE_TYPE : FTP.ASCII_FILE_TYPE);
			if (!StringUtility.isEmpty(remoteDir) && !client.changeWorkingDirectory(remoteDir)) throw new IOException("can't change to remote directory " + remoteDir + ": " + client.getReplyString());
		}
		catch(IOException e) {
			disconnect();
			throw e;
		}
	}

	public void disconnect() {
		if (client == null) return;
		try {
			if (client.isConnected()) {
				client.logout();
				client.disconnect();
			}
		}
		catch(IOException ignore) {
		}
		client = null;
	}

	public void put(File f) throws IOException {
		try (InputStream in = new FileInputStream(f)) {
			if (!client.storeFile(f.getName(), in)) throw new IOException("can't store " + f.getName() + ": " + client.getReplyString());
		}
	}

	/**
	 * Noms des fichiers (pas des r&#233;pertoires) du r&#233;pertoire courant.
	 */
	public String[] list() throws IOException {
		ArrayList<String> names = new ArrayList<String>();
		for (FTPFile f : client.listFiles()) {
			if (f != null && f.isFile()) names.add(f.getName());
		}
		return names.toArray(new String[0]);
	}

	public void get(String name, File dest) throws IOException {
		boolean ok;
		try (OutputStream out = new FileOutputStream(dest)) {
			ok = client.retrieveFile(name, out);
		}
		if (!ok) {
			dest.delete();
			throw new IOException("can't retrieve " + name + ": " + client.getReplyString());
		}
	}

	public void delete(String name) throws IOException {
		if (!client.deleteFile(name)) throw new IOException("can't delete " + name + ": " + client.getReplyString());
	}

	public String getUrl(boolean full) {
		return "ftp://" + (full ? user + "@" : "") + host + ":" + port + (full && remoteDir != null ? "/" + remoteDir : "");
	}

	public String toString() {
		return getUrl(true);
	}
}
