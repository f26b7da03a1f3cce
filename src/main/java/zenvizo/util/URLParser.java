package zenvizo.util;

/**
 * D&#233;coupage d'une URL protocol://host[:port][/file].
 */
@ClassVersion(date="15/12/2026", reason="new")
public class URLParser {

	private String protocol;
	private String host;
	private int port = -1;
	private String file = "";

	public URLParser(String url) {
		int p = url.indexOf("://");
		if (p > 0) {
			protocol = url.substring(0, p);
			url = url.substring(p + 3);
		}
		int slash = url.indexOf('/');
		String hostPort = slash >= 0 ? url.substring(0, slash) : url;
		if (slash >= 0) {
			file = url.substring(slash + 1);
		}
		int colon = hostPort.lastIndexOf(':');
		if (colon > 0 && colon > hostPort.indexOf(']')) {
			host = hostPort.substring(0, colon);
			port = Integer.parseInt(hostPort.substring(colon + 1));
		} else {
			host = hostPort;
		}
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getHost() {
		return host;
	}

	/**
	 * @return the port, -1 if the url has none
	 */
	public int getPort() {
		return port;
	}

	/**
	 * @return the part after the first slash following the host, without that slash
	 */
	public String getFile() {
		return file;
	}

	public String toString() {
		return (protocol != null ? protocol + "://" : "") + host + (port > 0 ? ":" + port : "") + (file.length() > 0 ? "/" + file : "");
	}
}
