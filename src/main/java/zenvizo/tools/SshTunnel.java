/*
 * Wraps one JSch session and the local forwards made on it, so that connect(Logger) can open a
 * fresh session and set the same forwards again. The SshTunnelConfig supplies host, port, user,
 * password, key and passphrase at every connect. connect() asks for local port 0, so JSch picks a
 * free port, whose number getLocalPort then returns. addPortForwarding uses the session directly,
 * so it must follow a connect.
 */
package zenvizo.tools;

import java.util.ArrayList;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Logger;
import com.jcraft.jsch.Session;

import zenvizo.util.ClassVersion;
import zenvizo.util.StringUtility;

/**
 * An SSH session (JSch) and its local port forwards; the forwards are set again when the session
 * is connected again. Built from an SshTunnelConfig (SshTunnelServer), or from a host, port, user
 * and password with one forward of a free local port to remoteHost:remotePort (DeployTool).
 */
@ClassVersion(date="15/12/2026", reason="new")
public class SshTunnel {
	SshTunnelConfig config;
	Session session;
	/**
	 * Each entry holds localPort, remoteHost, remotePort and bind address, as Integer, String,
	 * Integer and String; connect(Logger) reads them back by these indexes.
	 */
	ArrayList<Object[]> forwards = new ArrayList<>();
	String remoteHost;
	int remotePort;
	int localPort;

	public SshTunnel(SshTunnelConfig config) {
		this.config = config;
	}

	public SshTunnel(String sshHost, int sshPort, String user, String password) {
		config = new SshTunnelConfig();
		config.setHost(sshHost);
		config.setPort(sshPort);
		config.setUser(user);
		config.setPassword(password);
	}

	public void setRemoteHost(String remoteHost) {
		this.remoteHost = remoteHost;
	}

	public void setRemotePort(int remotePort) {
		this.remotePort = remotePort;
	}

	/**
	 * Opens the session and the forward of a free local port to remoteHost:remotePort.
	 */
	public void connect() throws Exception {
		connect(null);
		// This forward is not kept in forwards, so a later connect(Logger) alone does not open it
		// again.
		localPort = session.setPortForwardingL("127.0.0.1", 0, remoteHost, remotePort);
	}

	public int getLocalPort() {
		return localPort;
	}

	/**
	 * The tunnel, with its local port when full.
	 */
	public String toString(boolean full) {
		String s = config.getUser() + "@" + config.getHost() + ":" + config.getPort() + " -> " + remoteHost + ":" + remotePort;
		return full ? "127.0.0.1:" + localPort + " " + s : s;
	}

	public Session getSession() {
		return session;
	}

	public boolean isConnected() {
		return session != null && session.isConnected();
	}

	public void connect(Logger logger) throws JSchException {
		// Any previous session is closed first, so calling this again acts as a reconnect.
		disconnect();
		JSch jsch = new JSch();
		if (logger != null)
			jsch.setInstanceLogger(logger);
		if (!StringUtility.isEmpty(config.getPrivateKey()))
			jsch.addIdentity(StringUtility.parseSystemProperty(config.getPrivateKey()), config.getPassPhrase());
		session = jsch.getSession(config.getUser(), config.getHost(), config.getPort());
		if (!StringUtility.isEmpty(config.getPassword()))
			session.setPassword(config.getPassword());
		session.setConfig("StrictHostKeyChecking", "no");
		session.connect(30000);
		// Forwards recorded by addPortForwarding are set again on the new session, with their
		// original bind addresses.
		for (Object[] f : forwards)
			session.setPortForwardingL((String) f[3], (Integer) f[0], (String) f[1], (Integer) f[2]);
	}

	public void disconnect() {
		if (session != null)
			session.disconnect();
	}

	/**
	 * Forwards bindAddress:localPort (an empty bind address is 127.0.0.1) to remoteHost:remotePort
	 * through the session; a forward already set is not set twice.
	 */
	public void addPortForwarding(int localPort, String remoteHost, int remotePort, String bindAddress) throws JSchException {
		String bind = StringUtility.isEmpty(bindAddress) ? "127.0.0.1" : bindAddress;
		for (Object[] f : forwards) {
			// Duplicates are judged by local port and bind address only, so a second forward of
			// the same port to another remote is ignored.
			if (f[0].equals(localPort) && f[3].equals(bind))
				return;
		}
		session.setPortForwardingL(bind, localPort, remoteHost, remotePort);
		// Recorded only after JSch accepted the forward, so a failed forward is never replayed.
		forwards.add(new Object[] { localPort, remoteHost, remotePort, bind });
	}
}
