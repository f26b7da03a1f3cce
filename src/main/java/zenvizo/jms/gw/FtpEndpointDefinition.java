/*
 * Bean describing the FTP server of a gateway endpoint, filled through its setters and read by
 * FtpClient. security, connectMode and charset are passed on without checks.
 */
package zenvizo.jms.gw;

import zenvizo.util.ClassVersion;

/**
 * Serveur FTP d'une passerelle : host, port, user, password, directory ; security "ftps" (TLS implicite)
 * ou "ftpes" (AUTH TLS), sinon FTP simple ; connectMode "active" ou "passive" (d&#233;faut) ; charset des noms.
 */
@ClassVersion(date="15/12/2026", reason="new")
public class FtpEndpointDefinition extends EndpointDefinition {
	private static final long serialVersionUID = 1L;
	private String host;
	/**
	 * 0 means no explicit port, so FtpClient chooses one from security.
	 */
	private int port;
	private String user;
	private String password;
	private String directory;
	private String security;
	private String connectMode;
	private String charset;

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

	public String getDirectory() {
		return directory;
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}

	public String getSecurity() {
		return security;
	}

	public void setSecurity(String security) {
		this.security = security;
	}

	public String getConnectMode() {
		return connectMode;
	}

	public void setConnectMode(String connectMode) {
		this.connectMode = connectMode;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}
}
