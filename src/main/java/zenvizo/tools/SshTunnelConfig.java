/*
 * Settable bean for one SSH tunnel: the server to reach, the account and its credentials, and the
 * TCP forwards to open. It only stores values and checks none of them.
 */
package zenvizo.tools;

import zenvizo.util.ClassVersion;

/**
 * An SSH tunnel: the SSH server (host, port), the account (user, password or private key with its
 * pass phrase) and the port forwards.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class SshTunnelConfig {
	String name;
	/**
	 * Tunnels start enabled; setEnabled(false) is needed to turn one off.
	 */
	boolean enabled = true;
	String host;
	/**
	 * The standard SSH port is used unless another is set.
	 */
	int port = 22;
	String user;
	String password;
	/**
	 * password and privateKey are independent. Nothing here requires one of them, forbids both, or
	 * ties passPhrase to privateKey.
	 */
	String privateKey;
	String passPhrase;
	/**
	 * Null until set; the getter returns this same array, so a caller that changes its elements
	 * changes this config.
	 */
	SshTcpForwarding[] sshTcpForwarding;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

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

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}

	public String getPassPhrase() {
		return passPhrase;
	}

	public void setPassPhrase(String passPhrase) {
		this.passPhrase = passPhrase;
	}

	public SshTcpForwarding[] getSshTcpForwarding() {
		return sshTcpForwarding;
	}

	public void setSshTcpForwarding(SshTcpForwarding[] sshTcpForwarding) {
		this.sshTcpForwarding = sshTcpForwarding;
	}
}
