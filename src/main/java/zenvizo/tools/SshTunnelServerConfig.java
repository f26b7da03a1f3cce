/*
 * Holds the tunnel list of a server; the array is stored and returned as given, and is null until
 * setSshTunnelConfig is called.
 */
package zenvizo.tools;

import zenvizo.util.ClassVersion;

/**
 * The config of an SshTunnelServer: its SSH tunnels.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class SshTunnelServerConfig {
	SshTunnelConfig[] sshTunnelConfig;

	public SshTunnelConfig[] getSshTunnelConfig() {
		return sshTunnelConfig;
	}

	public void setSshTunnelConfig(SshTunnelConfig[] sshTunnelConfig) {
		this.sshTunnelConfig = sshTunnelConfig;
	}
}
