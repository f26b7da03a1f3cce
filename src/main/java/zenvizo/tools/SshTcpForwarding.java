/*
 * A plain bean for one local forward: a local port to a remote host and port.
 */
package zenvizo.tools;

import zenvizo.util.ClassVersion;

/**
 * A local port forward of an SSH tunnel: localPort to remoteHost:remotePort.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class SshTcpForwarding {
	int localPort;
	String remoteHost;
	int remotePort;

	public int getLocalPort() {
		return localPort;
	}

	public void setLocalPort(int localPort) {
		this.localPort = localPort;
	}

	public String getRemoteHost() {
		return remoteHost;
	}

	public void setRemoteHost(String remoteHost) {
		this.remoteHost = remoteHost;
	}

	public int getRemotePort() {
		return remotePort;
	}

	public void setRemotePort(int remotePort) {
		this.remotePort = remotePort;
	}

	@Override
	public String toString() {
		// Same order as an ssh -L spec, for example 8080:db:5432.
		return localPort + ":" + remoteHost + ":" + remotePort;
	}
}
