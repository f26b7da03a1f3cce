/*
 * Holds what the central server knows of one remote client: its name and domain, whether its link
 * is up, and the local port and account used to reach its SSH server.
 */
package zenvizo.server.deploy.runtime;

import zenvizo.util.ClassVersion;

/**
 * A remote client known to the central server: its name and domain, whether its SSH link is up,
 * and the port (on this machine, through its link) where its own SSH server answers, with the
 * account to use there.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class SshDomainProxy {
	String name;
	String domain;
	/**
	 * False until set.
	 */
	boolean connected;
	/**
	 * 0 until set.
	 */
	int port;
	String user;
	String password;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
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
}
