package zenvizo.tools;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import zenvizo.util.ClassVersion;

/**
 * Tunnel SSH : un port local redirig&#233; vers remoteHost:remotePort &#224; travers un serveur SSH.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class SshTunnel {
	String sshHost;
	int sshPort;
	String user;
	String password;
	String remoteHost;
	int remotePort;
	int localPort;
	Session session;

	public SshTunnel(String sshHost, int sshPort, String user, String password) {
		this.sshHost = sshHost;
		this.sshPort = sshPort;
		this.user = user;
		this.password = password;
	}

	public void setRemoteHost(String remoteHost) {
		this.remoteHost = remoteHost;
	}

	public void setRemotePort(int remotePort) {
		this.remotePort = remotePort;
	}

	/**
	 * Ouvre la session SSH et la redirection d'un port local libre.
	 */
	public void connect() throws Exception {
		session = new JSch().getSession(user, sshHost, sshPort);
		session.setPassword(password);
		session.setConfig("StrictHostKeyChecking", "no");
		session.connect(10000);
		localPort = session.setPortForwardingL("127.0.0.1", 0, remoteHost, remotePort);
	}

	public int getLocalPort() {
		return localPort;
	}

	public void disconnect() {
		if (session != null)
			session.disconnect();
		session = null;
	}

	/**
	 * Description du tunnel, avec le port local quand full est vrai.
	 */
	public String toString(boolean full) {
		String s = user + "@" + sshHost + ":" + sshPort + " -> " + remoteHost + ":" + remotePort;
		return full ? "127.0.0.1:" + localPort + " " + s : s;
	}
}
