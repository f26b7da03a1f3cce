package zenvizo.util;

import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * D&#233;coupe une URL "protocole://user:password@host:port/fichier" en ses parties, quel que soit le
 * protocole (rmi, jbrmi, tls, acp...). Le port vaut -1 s'il est absent (80 ou 443 pour http ou https).
 */
@ClassVersion(date="15/12/2026", reason="new")
public class URLParser {
	private String protocol;
	private String user;
	private String password;
	private String host;
	private int port = -1;
	private String file = "";

	/**
	 * @throws MalformedURLException when the text has no "protocol://" part (a plain path)
	 */
	public URLParser(String url) throws MalformedURLException {
		int p = url == null ? -1 : url.indexOf("://");
		if (p <= 0)
			throw new MalformedURLException("no protocol: " + url);
		protocol = url.substring(0, p);
		String rest = url.substring(p + 3);
		int slash = rest.indexOf('/');
		if (slash >= 0) {
			// a local path keeps its leading "/", so that file:///tmp/a.xsd gives /tmp/a.xsd
			file = rest.substring("file".equals(protocol) ? slash : slash + 1);
			rest = rest.substring(0, slash);
		}
		int at = rest.lastIndexOf('@');
		if (at >= 0) {
			// percent-decoding only: a '+' of the user info is a plus, not a space
			String auth = rest.substring(0, at).replace("+", "%2B");
			rest = rest.substring(at + 1);
			int c = auth.indexOf(':');
			user = URLDecoder.decode(c >= 0 ? auth.substring(0, c) : auth, StandardCharsets.UTF_8);
			if (c >= 0)
				password = URLDecoder.decode(auth.substring(c + 1), StandardCharsets.UTF_8);
		}
		int c = rest.lastIndexOf(':');
		if (c >= 0 && c > rest.indexOf(']')) {
			try {
				port = Integer.parseInt(rest.substring(c + 1));
			} catch (NumberFormatException e) {
				throw new MalformedURLException("bad port: " + url);
			}
			rest = rest.substring(0, c);
		}
		host = rest;
		if (port < 0 && protocol.startsWith("http"))
			port = "https".equals(protocol) ? 443 : 80;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	/** The path after the host, without the "/" that follows the host ("" when none). */
	public String getFile() {
		return file;
	}

	/** The URL without user and password. */
	public String toString() {
		return protocol + "://" + host + (port > 0 ? ":" + port : "") + (file.length() > 0 && !file.startsWith("/") ? "/" : "") + file;
	}
}
