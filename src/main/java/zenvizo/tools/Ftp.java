/*
 * Wraps a commons-net FTPClient for one session at a time. Setters fill the connection settings,
 * connect builds a new client through newClient according to security and opens the session, and
 * put, list, get, delete and simpleList then work on the directory it left as current. client is
 * null before connect and after disconnect, so these transfer methods need a successful connect
 * first. The settings are read only when the client is built or the session opened, so changing
 * them afterwards takes effect at the next connect.
 */
package zenvizo.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.security.KeyStore;
import java.util.ArrayList;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.PrintCommandListener;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.util.KeyManagerUtils;
import org.apache.commons.net.util.TrustManagerUtils;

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
	/**
	 * Milliseconds, applied both as the connect timeout and as the default socket timeout of the
	 * client.
	 */
	private int timeout = 30000;
	private FTPClient client;
	private String security;
	private String charset;
	private String keystore;
	private String keystorePass;
	private String truststore;
	private String truststorePass;
	private boolean debug;
	private boolean laconicLog;
	private PrintWriter debugWriter;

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
		// A new client is built each time, so the security, charset, store and debug settings
		// given since the last connect are taken into account.
		client = newClient();
		client.setConnectTimeout(timeout);
		client.setDefaultTimeout(timeout);
		try {
			client.connect(host, port);
			// Only a 2xx greeting is accepted; any other reply aborts with the server's text in
			// the message.
			if (!FTPReply.isPositiveCompletion(client.getReplyCode())) throw new IOException("FTP server refused connection: " + client.getReplyString());
			if (!client.login(user, password)) throw new IOException("FTP login refused for " + user + ": " + client.getReplyString());
			// For FTPS, PBSZ 0 and PROT P are sent after login so that data connections are
			// protected as well as the control connection.
			if (client instanceof FTPSClient) {
				((FTPSClient) client).execPBSZ(0);
				((FTPSClient) client).execPROT("P");
			}
			// Passive mode and the file type are set after login and hold for every later transfer
			// of this session.
			if (passive) client.enterLocalPassiveMode();
			client.setFileType(binary ? FTP.BINARY_FILE_TYPE : FTP.ASCII_FILE_TYPE);
			// With an empty or null remoteDir the session stays in the login directory.
			if (!StringUtility.isEmpty(remoteDir) && !client.changeWorkingDirectory(remoteDir)) throw new IOException("can't change to remote directory " + remoteDir + ": " + client.getReplyString());
		}
		catch(IOException e) {
			// disconnect leaves client null, so a failed connect leaves the object as if it had
			// never connected.
			disconnect();
			throw e;
		}
	}

	public void disconnect() {
		// Does nothing when never connected or already disconnected; errors from logout or
		// disconnect are swallowed, and client is cleared in every case.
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
			// The remote file takes the local file's name, in the current remote directory.
			if (!client.storeFile(f.getName(), in)) throw new IOException("can't store " + f.getName() + ": " + client.getReplyString());
		}
	}

	/**
	 * Noms des fichiers (pas des r&#233;pertoires) du r&#233;pertoire courant.
	 */
	public String[] list() throws IOException {
		ArrayList<String> names = new ArrayList<String>();
		for (FTPFile f : client.listFiles()) {
			// Null entries and anything that is not a plain file, such as directories, are
			// skipped.
			if (f != null && f.isFile()) names.add(f.getName());
		}
		return names.toArray(new String[0]);
	}

	public void get(String name, File dest) throws IOException {
		boolean ok;
		// The local stream is closed before ok is tested, so a failed download can delete dest and
		// leave no partial file behind.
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

	/**
	 * "ftps" : TLS implicite ; "ftpes" ou "tls" : AUTH TLS ; sinon FTP simple.
	 */
	public void setSecurity(String security) {
		this.security = security;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	/**
	 * "active" : mode actif ; sinon passif.
	 */
	public void setMode(String mode) {
		this.passive = !"active".equalsIgnoreCase(mode);
	}

	public void setConnectMode(String mode) {
		setMode(mode);
	}

	public void setKeystore(String keystore) {
		this.keystore = keystore;
	}

	public void setKeystorePass(String keystorePass) {
		this.keystorePass = keystorePass;
	}

	public void setTruststore(String truststore) {
		this.truststore = truststore;
	}

	public void setTruststorePass(String truststorePass) {
		this.truststorePass = truststorePass;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	/**
	 * Trace sans la liste des fichiers.
	 */
	public void setLaconicLog(boolean laconicLog) {
		this.laconicLog = laconicLog;
	}

	/**
	 * Re&#231;oit le dialogue FTP (mot de passe masqu&#233;) quand debug est vrai.
	 */
	public void setDebugWriter(PrintWriter debugWriter) {
		this.debugWriter = debugWriter;
	}

	public String getUrl() {
		return (StringUtility.isEmpty(security) ? "ftp" : security.toLowerCase()) + "://" + user + "@" + host + ":" + port + (remoteDir != null ? "/" + remoteDir : "");
	}

	/**
	 * Nombre de fichiers du r&#233;pertoire courant, &#233;crits dans la trace sauf en mode laconique.
	 */
	public int simpleList() throws IOException {
		String[] l = list();
		if (debug && debugWriter != null) {
			if (!laconicLog) {
				for (String name : l) debugWriter.println(name);
			}
			debugWriter.println(l.length + " file(s) in directory");
		}
		return l.length;
	}

	private FTPClient newClient() throws IOException {
		FTPClient c;
		// Null, empty or "ftp" gives plain FTP; any other value gives FTPS, implicit only for
		// "ftps" and explicit (AUTH TLS) otherwise.
		if (StringUtility.isEmpty(security) || "ftp".equalsIgnoreCase(security)) {
			c = new FTPClient();
		}
		else {
			FTPSClient s = new FTPSClient("ftps".equalsIgnoreCase(security));
			try {
				if (!StringUtility.isEmpty(keystore)) s.setKeyManager(KeyManagerUtils.createClientKeyManager(new File(keystore), keystorePass));
				if (!StringUtility.isEmpty(truststore)) {
					// The truststore is read with the default KeyStore type, and the first trust
					// manager of the factory is used. Host name checking is turned on only in this
					// case.
					KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
					try (InputStream in = new FileInputStream(truststore)) {
						ks.load(in, truststorePass == null ? null : truststorePass.toCharArray());
					}
					TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
					tmf.init(ks);
					s.setTrustManager((X509TrustManager) tmf.getTrustManagers()[0]);
					s.setEndpointCheckingEnabled(true);
				}
				else {
					s.setTrustManager(TrustManagerUtils.getValidateServerCertificateTrustManager());
				}
			}
			catch(IOException e) {
				// An IOException passes unchanged, while keystore and truststore errors are
				// wrapped in one.
				throw e;
			}
			catch(Exception e) {
				throw new IOException("FTPS keystore/truststore : " + e, e);
			}
			c = s;
		}
		if (!StringUtility.isEmpty(charset)) c.setControlEncoding(charset);
		if (debug && debugWriter != null) c.addProtocolCommandListener(new PrintCommandListener(debugWriter, true));
		return c;
	}
}
